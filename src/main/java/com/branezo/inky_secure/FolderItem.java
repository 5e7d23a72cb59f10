/*
 * Plain record of one folder's display and sync properties, plus two helpers that pick resources.
 * getColorResId finds a calendar_appt_NN field of R.color through reflection, driven by the shared
 * counter UserProfile.unreadTotal, so a folder's color depends on the order in which folders first
 * ask for one. setIconByName maps a small set of lowercase folder names to drawable ids.
 */
package com.branezo.inky_secure;

import java.lang.reflect.Field;

public class FolderItem {
    public String name;
    public String description;
    public String parentUuid;
    public String sourceUuid;
    public boolean enabled;
    public boolean syncEnabled;
    public boolean notifyEnabled;
    public boolean collapsed;
    public boolean hidden;
    public int sortPriority;
    public boolean selectable;
    public int iconResId;
    public boolean visible;
    public boolean pinned;
    public String label;
    public String tooltip;
    public int count;
    public boolean showInMenu = true;
    public String accountUid;
    public String delimiter;
    public String presentation;
    public boolean isArchive;
    public boolean isAllMail;
    public boolean isSent;
    public boolean isArchiveLike;
    private int colorResId;
    /**
     * Resolved once and cached; zero means not yet resolved. The name comes from the shared
     * counter mod 10 (23 gives "calendar_appt_04"), and the counter advances on a match, so the
     * next folder gets the next color.
     */
    public int getColorResId() {
        if (this.colorResId == 0) {
            // The counter mod 10 plus 1 gives 01 to 10. A negative counter gives a name such as
            // calendar_appt_-2, which matches no field and ends in the fallback color.
            String name = String.format("calendar_appt_%02d", UserProfile.unreadTotal % 10 + 1);
            for (Field f : R.color.class.getFields()) {
                // A field whose value can't be read is skipped, and the scan goes on.
                try {
                    if (name.equals(f.getName())) {
                        this.colorResId = f.getInt(null);
                        UserProfile.unreadTotal++;
                        break;
                    }
                }
                catch (Exception ignored) {
                }
            }
        }
        // With no match the counter stays put and InkyBlue is stored. That value is non-zero, so
        // the lookup is not tried again for this item.
        if (this.colorResId == 0) this.colorResId = R.color.InkyBlue;
        return this.colorResId;
    }

    /**
     * Matching is exact and case-sensitive, so "Inbox" or a null name gets the generic folder
     * icon.
     */
    public void setIconByName(String folderName) {
        if ("inbox".equals(folderName)) {
            this.iconResId = R.drawable.ic_inbox_holo_light;
        }
        else if ("sent".equals(folderName)) {
            this.iconResId = R.drawable.ic_send_holo_light;
        }
        else if ("sent2".equals(folderName)) {
            this.iconResId = R.drawable.ic_send_holo_light;
        }
        else if ("sent3".equals(folderName)) {
            this.iconResId = R.drawable.ic_send_holo_light;
        }
        else if ("archive".equals(folderName)) {
            this.iconResId = R.drawable.ic_archive_holo_light1;
        }
        else if ("allmail".equals(folderName)) {
            this.iconResId = R.drawable.ic_archive_holo_light1;
        }
        else if ("calendar".equals(folderName)) {
            this.iconResId = R.drawable.ic_calendar_event;
        }
        else if ("trash".equals(folderName)) {
            this.iconResId = R.drawable.ic_trash_holo_light;
        }
        else if ("drafts".equals(folderName)) {
            this.iconResId = R.drawable.ic_drafts_holo_light;
        }
        else if ("starred".equals(folderName)) {
            this.iconResId = R.drawable.ic_star_holo_light;
        }
        else if ("junk".equals(folderName)) {
            this.iconResId = R.drawable.ic_spam_holo_light;
        }
        else {
            this.iconResId = R.drawable.ic_folder_holo_light1;
        }
    }
}
