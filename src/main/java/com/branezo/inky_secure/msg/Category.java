/*
 * Named category holding a mutable list of item strings, initially empty.
 */
package com.branezo.inky_secure.msg;

import java.util.ArrayList;

public class Category {
    public String name;
    public ArrayList<String> items = new ArrayList<String>();
}
