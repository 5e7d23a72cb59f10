package com.branezo.inky_secure.msg;

/**
 * Defines the interface to learn that the settings of a folder were saved.
 */
public interface FolderSaveListener {
    /**
     * Folder settings saved callback function.
     * @param mailboxUuid the uuid of the mailbox to show
     */
    public void onFolderSettingsSaved(String mailboxUuid);
}
