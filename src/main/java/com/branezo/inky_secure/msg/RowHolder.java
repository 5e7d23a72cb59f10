package com.branezo.inky_secure.msg;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Class used as holder for the items in the folder menu.
 */
class RowHolder {
    /** The outer scope. */
    final FolderListAdapter outer;
    /** Indicates header view. */
    public boolean isHeader;
    /** The row position. */
    public int position;
    /** The icon view. */
    public ImageView icon;
    /** The text label view. */
    public TextView label;

    /**
     * Row view tag. It mirrors the icon's RowTag so row clicks read the same position and header
     * flag.
     */
    RowHolder(FolderListAdapter folderListAdapter) {
        outer = folderListAdapter;
    }
}
