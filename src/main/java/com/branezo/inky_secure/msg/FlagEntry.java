/*
 * A flag's name paired with whether it is currently selected.
 */
package com.branezo.inky_secure.msg;

public class FlagEntry {
    public String name;
    public boolean selected;
}
