package com.branezo.inky_secure.msg;

/**
 * Class used as tag for the items in the folder menu.
 */
class RowTag {
    /** The outer scope. */
    final FolderListAdapter outer;
    /** If view is a header. */
    public boolean isHeader;
    /** The position. */
    public Integer position;

    /**
     * Icon view tag. Position is the folder index, or -1 for the header.
     */
    RowTag(FolderListAdapter folderListAdapter) {
        outer = folderListAdapter;
    }
}
