/*
 * Caches the label TextView of one inflated folder row, so recycled rows skip findViewById. The
 * holder is stored as that row's tag.
 */
package com.branezo.inky_secure.mailbox;

import android.widget.TextView;

class FolderViewHolder {
	final FolderListAdapter owner;
	public TextView label;
	
	FolderViewHolder(FolderListAdapter owner) {
		this.owner = owner;
	}
}
