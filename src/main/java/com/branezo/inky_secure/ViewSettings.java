/*
 * Holder with no behavior: list display options plus an allowed/invalid verdict with its reason,
 * score and display text.
 */
package com.branezo.inky_secure;

public class ViewSettings {
    public boolean showThumbnails = true;
    public int sortMode = 0;
    public boolean showPreview = true;
    public String signature = "";
    public String prefix = "";
    public boolean allowed;
    public boolean invalid;
    public String invalidReason;
    public String crackTimeDisplay;
    public int score;
}
