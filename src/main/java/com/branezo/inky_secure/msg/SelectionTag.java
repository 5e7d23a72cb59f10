/*
 * Icon tag holding the folder index and action-row flag for checkbox clicks.
 */
package com.branezo.inky_secure.msg;

class SelectionTag {
    public boolean checked;
    public Integer position;

    final MessageListAdapter adapter;

    SelectionTag(MessageListAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
