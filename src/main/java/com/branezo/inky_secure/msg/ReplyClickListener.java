/*
 * Opens MessageActionActivity for the tapped row, passing a one-element list holding its Integer
 * message id under the "GUIDs" extra. It starts through the fragment given to attach, so the
 * result returns there with the list fragment's action request code.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class ReplyClickListener implements View.OnClickListener {
    final MessageHeaderAdapter adapter;

    ReplyClickListener(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(adapter.activity, MessageActionActivity.class);
        ArrayList<Integer> messageIds = new ArrayList<Integer>(1);
        messageIds.add(((Integer)v.getTag()));
        intent.putExtra("GUIDs", messageIds);

        adapter.fragment.startActivityForResult(intent, MessageListFragment.actionRequestCode);
    }
}
