/*
 * Lists mailboxes for the user to pick from, taking the rows from UserProfile's sorted mailbox
 * list rather than from the service reply itself. onCreate fills the list once, wires the three
 * buttons and sends a GET_CATALOG request to InkyInterfaceService. The core answers with a local
 * CATALOG_UPDATED_ACTION broadcast, which catalogReceiver turns into another refreshList. The
 * receiver and InboxPage's overlay depth are both tied to the onStart and onStop pair.
 */
package com.branezo.inky_secure.mailbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.Dispatcher;

import java.util.ArrayList;

/**
 * The catalog of mailboxes the core offers. The user picks any number of them and returns their
 * uuids as "SelectedMailboxes", or asks for a new mailbox ("CreateNewMailbox"). The list is asked
 * for again on start and refilled whenever the core's catalog reply arrives.
 */
public class MailboxCatalog extends AppCompatActivity
{
    private ListView listView;
    private MailboxItemAdapter adapter;

    /**
     * Any CATALOG_UPDATED_ACTION broadcast rebuilds the list from UserProfile; the intent's own
     * contents are not read.
     */
    private BroadcastReceiver catalogReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox_catalog);
        setTitle(R.string.mailbox_catalog_title);
        // Canceled is the default result, so Cancel or Back reports no selection. Only the add and
        // create buttons replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        listView = (ListView) findViewById(R.id.mailbox_catalog_list);
        // Multiple choice lets getCheckedItemPositions track several checked rows at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new MailboxItemAdapter(this, R.layout.row_mailbox, new ArrayList<Mailbox>());
        listView.setAdapter(adapter);
        // The first fill shows what UserProfile holds now, before the core has answered the
        // request sent at the end of onCreate.
        refreshList();

        findViewById(R.id.mailbox_catalog_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<String> uuids = new ArrayList<String>();
                // Positions follow adapter order: with three rows and rows 0 and 2 checked, the
                // uuids of the first and third mailboxes are returned. With nothing checked,
                // RESULT_OK is still sent with an empty list.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < adapter.getCount(); i++)
                    if (checked.get(i))
                        uuids.add(adapter.getItem(i).uuid);
                Intent data = new Intent();
                data.putStringArrayListExtra("SelectedMailboxes", uuids);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.mailbox_catalog_create).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                // This result carries only the flag and no uuids.
                data.putExtra("CreateNewMailbox", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.mailbox_catalog_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Ask the core for the current catalog
        Intent intent = new Intent(this, InkyInterfaceService.class);
        // The answer does not come back through this call. It arrives as the broadcast handled by
        // catalogReceiver.
        intent.putExtra("CoreRequestType", ServiceRequest.GET_CATALOG);
        startService(intent);
    }

    private void refreshList()
    {
        // Choices are cleared first because checked positions are indexes, and after a refill they
        // would point at different mailboxes.
        listView.clearChoices();
        adapter.clear();
        adapter.addAll(UserProfile.getSortedMailboxList());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Raised here and lowered in onStop, so each start is matched by exactly one stop.
        InboxPage.incrementOverlayDepth();
        LocalBroadcastManager.getInstance(this).registerReceiver(catalogReceiver,
                new IntentFilter(Dispatcher.CATALOG_UPDATED_ACTION));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(catalogReceiver);
    }
}
