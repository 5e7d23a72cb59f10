package com.branezo.inky_secure.msg;

import android.view.View;

/**
 * Icon click: the action row reports isAdd true, folder rows report false, each with the stored
 * folderList index.
 */
class MessageListAdapter$1 implements View.OnClickListener {
    final MessageListAdapter adapter;

    MessageListAdapter$1(MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        SelectionTag st = (SelectionTag)v.getTag();
        if (st.checked) {
            if (this.adapter.listener != null) {
                this.adapter.listener.onSelectionToggled(true, st.position.intValue());
            }
        } else {
            this.adapter.listener.onSelectionToggled(false, st.position.intValue());
        }
    }
}
