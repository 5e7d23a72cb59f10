package com.branezo.inky_secure.msg;

/**
 * Defines the interface to provide information whenever a folder has changed.
 */
public interface FolderChangeListener {

    /**
     * Folder entry changed callback function.
     *
     * @param accountUuid the folder account uuid
     * @param selectedFolderUuid the current selected folder uuid or null
     * @param SelectFolderItem when true: show the folder item message count
     */
    public void onFolderChanged(String accountUuid, String selectedFolderUuid,
            boolean SelectFolderItem);

}
