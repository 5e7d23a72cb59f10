/*
 * Shows an account's alias list in a reorderable RecyclerView and applies edits that come back
 * from the per-alias editor. The account is handed over through the static setAccount before the
 * activity starts, and both the adapter and onActivityResult read it. A result with position -1
 * appends a new alias and a valid index overwrites that alias. Either way the service is then
 * asked to send the alias list. Edit and Done swap button visibility and switch the adapter's
 * editable mode.
 */
package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.Window;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.AliasAddressInfo;

public class AliasEditor extends AppCompatActivity
{
    /**
     * Static so a launcher can set it before this activity exists, and onActivityResult
     * dereferences it without a null check.
     */
    private static FolderManager account;

    public static void setAccount(FolderManager fm)
    {
        account = fm;
    }

    /**
     * True while edit mode is on, and passed on to the adapter with each change.
     */
    boolean editing;

    AliasAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if(requestCode == Constants.aliasEditorRequest)
        {
            if(responseCode == Activity.RESULT_OK)
            {
                // With -2 as the default, a missing Position extra matches neither branch below,
                // so no alias changes but the list update is still sent.
                int position = data.getIntExtra("Position",-2);
                String name = data.getStringExtra("Name");
                String email = data.getStringExtra("Email");
                String sig = data.getStringExtra("Signature");

                if(position == -1)
                {
                    account.secondaryIdentity.aliases.add(new AliasAddressInfo(name, email, sig));
                    // Notified at alias index plus one, the same offset used for changes below:
                    // with three aliases the new one lands at index 3 and is notified at position
                    // 4.
                    adapter.notifyItemInserted(account.secondaryIdentity.aliases.size());
                }
                else if(position >= 0 && position < account.secondaryIdentity.aliases.size())
                {
                    AliasAddressInfo ali = account.secondaryIdentity.aliases.get(position);
                    ali.friendlyName = name;
                    ali.address = email;
                    ali.signature = sig;
                    // Alias index 0 refreshes adapter row 1, index 2 refreshes row 3.
                    adapter.notifyItemChanged(position + 1);
                }

                // Sent for any OK result, including one whose position matched neither branch.
                Intent intent = new Intent(this, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.SEND_ALIAS_LIST_UPDATE);
                intent.putExtra("AccountUUID", account.accountName);
                startService(intent);
            }
        }
        else super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature has to be requested before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alias_editor);

        final RecyclerView aliasRecycler = (RecyclerView)findViewById(R.id.alias_editor_list);
        aliasRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new AliasAdapter(this, account);
        // Drags begin in the adapter through the listener set below, which hands the view holder
        // to this helper.
        AliasTouchCallback callback = new AliasTouchCallback(adapter);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(aliasRecycler);
        aliasRecycler.setAdapter(adapter);
        aliasRecycler.setLayoutManager(layoutManager);
        adapter.setDragListener(new DragStartListener()
        {
            @Override
            public void onDragStart(ViewHolder viewHolder)
            {
                touchHelper.startDrag(viewHolder);
            }
        });

        final View closeButton = findViewById(R.id.alias_editor_close);
        final View editButton = findViewById(R.id.alias_editor_edit);
        final View doneButton = findViewById(R.id.alias_editor_done);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Edit mode hides Edit and Close and shows Done, so leaving edit mode goes through
                // Done, which restores both buttons.
                editing = true;
                editButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                adapter.setEditable(editing);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editing = false;
                editButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.INVISIBLE);
                adapter.setEditable(editing);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the decrement in onStop, so the inbox page's overlay depth counts this
        // screen only while it is started.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
