/*
 * Lets the user pick, add or delete quick reply texts kept in UserProfile.folderList, and returns
 * the picked text for the message whose ID arrived in the "GUID" extra. The list adapter holds
 * indexes into folderList, so the two are always changed together. When a row is toggled to
 * selected, an input dialog opens; its result comes back through onActivityResult and appends a
 * new entry. When a row is toggled to unselected, that entry is deleted. Each change asks
 * InkyInterfaceService to save the list, and tapping a row returns its text as an OK result.
 * Alerts are shown while the page is resumed.
 */
package com.branezo.inky_secure.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.NameValuePair;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

public class QuickReplyPage extends android.support.v7.app.AppCompatActivity {
    private ListView listView;
    boolean editMode;

    MessageListAdapter adapter;

    /**
     * Request code for the add dialog, matched in onActivityResult.
     */
    private static final int REQUEST_QUICK_REPLY = 0;

    /**
     * ID of the message being replied to. It defaults to 0 when the extra is absent and is sent
     * back with the result.
     */
    private int guid;

    private MessageSelectionListener listener = new MessageSelectionListener() {
        @Override
        public void onItemClicked(int position) {
            returnReplyText(position);
        }

        @Override
        public void onSelectionToggled(boolean selected, int position) {
            if (selected) {
                DialogActivity.showOptionsDialog(QuickReplyPage.this, null, REQUEST_QUICK_REPLY, getString(R.string.view_title_add_quick_reply), "", "", getString(R.string.popup_button_add), getString(R.string.popup_button_cancel), false, true);
            } else {
                // The entry is removed from the shared list and from the adapter at the same
                // position so their indexes stay aligned, and the change is then saved.
                UserProfile.folderList.remove(position);
                adapter.remove(position);
                adapter.notifyDataSetChanged();

                saveQuickReplies();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_reply_page_7);

        guid = getIntent().getIntExtra("GUID", 0);

        // Default result, so the system back key or the top-bar back button reports that nothing
        // was chosen.
        setResult(RESULT_CANCELED);

        // Get the top bar items
        final View backView = findViewById(R.id.okButtonContainer);
        final View editView = findViewById(R.id.editButtonContainer);
        final View cancelView = findViewById(R.id.cancelButtonContainer);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode swaps the back and edit buttons for cancel and puts the adapter into
                // selection mode; cancel reverses both.
                editMode = true;

                backView.setVisibility(View.INVISIBLE);
                editView.setVisibility(View.INVISIBLE);
                cancelView.setVisibility(View.VISIBLE);

                adapter.setSelectionMode(editMode);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMode = false;

                backView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.INVISIBLE);

                adapter.setSelectionMode(editMode);
            }
        });

        // Initialize list view
        listView = (ListView) findViewById(R.id.quickReplyListView);

        adapter = new MessageListAdapter(this, listener);
        listView.setAdapter(adapter);

        // The adapter is filled with indexes, not texts. For example, three saved replies give
        // items 0, 1 and 2.
        for (int i = 0; i < UserProfile.folderList.size(); i++) {
            adapter.add(i);
        }

        // Sizes the list to its rows. saveQuickReplies repeats this after every add or delete.
        AppHelper.setListViewHeightFromChildren(listView);
    }

    private void returnReplyText(int position) {
        // Return the text
        Intent intent = new Intent();
        // The reply text is read from the entry's key field, which is where onActivityResult
        // stores new texts.
        intent.putExtra("QuickReplyText", UserProfile.folderList.get(position).key);
        intent.putExtra("GUID", guid);
        setResult(RESULT_OK, intent);
        finish();

        // Tell the user
        AppHelper.showToastRes(QuickReplyPage.this, R.string.modal_pasted_to_clipboard, false);
    }

    final void saveQuickReplies() {
        // Ask the service to save the quick replies
        Intent intent = new Intent(this, InkyInterfaceService.class);
        // Only the request type goes into the intent; the list itself is not attached.
        intent.putExtra("CoreRequestType", ServiceRequest.SAVE_QUICK_REPLIES);
        this.startService(intent);

        AppHelper.setListViewHeightFromChildren(listView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than CANCELED still needs a "Positive" selection before anything is
        // added.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_QUICK_REPLY:
                    String selection = data.getStringExtra("Selection");

                    if ("Positive".equals(selection)) {
                        // Add quick reply to list
                        NameValuePair nvp = new NameValuePair(data.getStringExtra("EditText"), "Item_" + UserProfile.folderList.size());

                        UserProfile.folderList.add(nvp);
                        adapter.add(UserProfile.folderList.size() - 1);

                        // A newly added reply is returned straight away and the page finishes;
                        // saving still runs afterwards in the same call.
                        returnReplyText(UserProfile.folderList.size() - 1);

                        // Save the changes
                        saveQuickReplies();
                    }
                    break;
            }
        }
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                // Show the broadcast alert
                if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                    // The message arrives as HTML, and Html.fromHtml strips the markup so the
                    // alert shows plain text.
                    AppHelper.showAlert(QuickReplyPage.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop to keep InboxPage's overlay count balanced.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
