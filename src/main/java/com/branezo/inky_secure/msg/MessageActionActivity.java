/*
 * Presents a list of actions for one or more messages, identified by the integer IDs in the
 * "GUIDs" intent extra, and hands the chosen action back to the caller. onCreate builds seven
 * action rows and adjusts the mark-read and flag labels to the current state of the messages,
 * which it looks up in MessagePool. Clicking a row returns that action and the same ID list as an
 * OK result. Leaving any other way keeps the CANCELED result set at the start. onStart and onStop
 * bracket the visible period with InboxPage's overlay depth counter.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class MessageActionActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Message IDs from the caller. onCreate replaces this list with the intent extra, and the list
     * is sent back unchanged with the chosen action.
     */
    ArrayList<Integer> guids = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so that backing out or a missing ID list reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        guids = getIntent().getIntegerArrayListExtra("GUIDs");

        // Without the extra no layout is set, so nothing can be chosen and the result stays
        // CANCELED.
        if (guids == null) {
            Log.e("MessageActionActivity:onCreate", "Invalid GUID list");
        } else {
            setContentView(R.layout.list_view_api14);

            // Show a list of the actions available for the given messages
            ListView listView = (ListView) findViewById(R.id.listView);
            ArrayList<ActionItem> itemList = new ArrayList<ActionItem>();

            itemList.add(new ActionItem(this, MessageAction.MOVE_TO_FOLDER, R.drawable.message_action_move_to_folder_7, getString(R.string.message_action_move)));
            itemList.add(new ActionItem(this, MessageAction.REPORT_SPAM, R.drawable.message_header_spam_alert_7, getString(R.string.message_action_spam)));
            // The block label becomes plural when more than one ID was passed.
            itemList.add(new ActionItem(this, MessageAction.BLOCK_SENDER, R.drawable.composer_block_7, getString(guids.size() > 1 ? R.string.popup_button_block_senders : R.string.popup_button_block_sender)));
            itemList.add(new ActionItem(this, MessageAction.RELEVANCE, R.drawable.message_header_star_7, getString(R.string.message_action_relevance)));

            int markMessageResourceId = 0;
            int flagMessageResourceId = 0;

            // If only one message was passed in, set menu options based on its current properties
            if (guids.size() == 1) {
                Message message = MessagePool.getMessage(guids.get(0));

                if (message != null) {
                    markMessageResourceId = message.isUnread() ? R.string.popup_button_mark_read : R.string.popup_button_mark_unread;
                    flagMessageResourceId = message.isFlagged() ? R.string.popup_button_remove_flag : R.string.popup_button_add_flag;
                } else {
                    // A message missing from the pool falls back to the mark-read and add-flag
                    // labels.
                    markMessageResourceId = R.string.popup_button_mark_read;
                    flagMessageResourceId = R.string.popup_button_add_flag;
                }
            } else {
                // Otherwise check for similarities between all messages
                Boolean isFlagged = null;
                Boolean isUnread = null;
                boolean allFlagged = true;
                boolean allRead = true;

                // Get state of all messages
                for (Integer guid : guids) {
                    Message message = MessagePool.getMessage(guid);
                    if (message == null) continue;

                    if (isFlagged == null) isFlagged = message.isFlagged();
                    if (isUnread == null) isUnread = !message.isUnread();

                    allFlagged = (message.isFlagged() != isFlagged) ? false : allFlagged;
                    // Because the reference is inverted, equality here means this message's unread
                    // state differs from the first one's, which clears allRead. Example: the first
                    // message is read (reference TRUE) and the second is unread (isUnread() TRUE);
                    // they are equal, so allRead becomes false and the mixed label is used.
                    allRead = (message.isUnread() == isUnread) ? false : allRead;
                }

                // Pick each menu text depending on whether all messages share the same state
                if (allFlagged) flagMessageResourceId = (isFlagged == Boolean.TRUE) ? R.string.popup_button_remove_all_flags : R.string.popup_button_add_all_flags;
                else flagMessageResourceId = R.string.popup_button_add_or_remove_all_flags;

                // When all messages share a read state, TRUE means they are all read, so the
                // option offered is mark all unread. If no ID resolves in the pool, both
                // references stay null and the labels default to add all flags and mark all read.
                if (allRead) markMessageResourceId = (isUnread == Boolean.TRUE) ? R.string.popup_button_mark_all_unread : R.string.popup_button_mark_all_read;
                else markMessageResourceId = R.string.popup_button_mark_mixed_read;
            }

            itemList.add(new ActionItem(this, MessageAction.MARK_READ, R.drawable.message_action_mark_message_7, getString(markMessageResourceId)));
            itemList.add(new ActionItem(this, MessageAction.FLAG_MESSAGE, R.drawable.message_action_flag_message_7, getString(flagMessageResourceId)));
            itemList.add(new ActionItem(this, MessageAction.QUICK_REPLY, R.drawable.compose_io_7, getString(R.string.message_action_quick_reply)));

            // The adapter shows the items in the order they were added.
            listView.setAdapter(new ActionAdapter(this, 0, itemList));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Get the selected item and the GUID list
                    ActionItem item = (ActionItem) parent.getItemAtPosition(position);

                    // Return to the calling activity using an intent
                    Intent intent = new Intent();
                    // The action and the original ID list go back together so the caller can apply
                    // the action to those messages.
                    intent.putExtra("Action", item.action);
                    intent.putIntegerArrayListExtra("GUIDs", guids);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start is matched by a decrement in onStop, which keeps InboxPage's overlay count
        // balanced.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }

}
