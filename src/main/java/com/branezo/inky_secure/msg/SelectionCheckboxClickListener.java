/*
 * Icon click handler that reads the icon's SelectionTag: a checked tag, set only on the action
 * row, reports onSelectionToggled(true, position); any other reports false with the folder index.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class SelectionCheckboxClickListener implements View.OnClickListener {
    final MessageListAdapter adapter;

    SelectionCheckboxClickListener(MessageListAdapter adapter) {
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
