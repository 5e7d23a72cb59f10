/*
 * Named group of categories; its list starts empty and is package-visible.
 */
package com.branezo.inky_secure.msg;

import java.util.ArrayList;

public class CategoryGroup {
    public String name;
    ArrayList<Category> categories = new ArrayList<Category>();
}
