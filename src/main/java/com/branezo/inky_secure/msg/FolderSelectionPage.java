/*
 * Lets the user choose a destination folder in one account for a set of messages, and returns the
 * choice to the caller. The caller supplies the account uuid, the message guids and an AllowEdit
 * flag. The page lists that account's folder entries by index, and a row tap finishes with the
 * account uuid, the chosen folder's key and the unchanged guids. While in the foreground it shows
 * alerts broadcast locally, and its start and stop keep InboxPage's overlay depth counter
 * balanced.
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
import android.widget.TextView;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

import java.util.ArrayList;

public class FolderSelectionPage extends android.support.v7.app.AppCompatActivity {
	private final static int REQUEST_FOLDER_PICK = 0;
	FolderListAdapter adapter;
	private String accountUuid;
	private boolean allowEdit;
	private ArrayList<Integer> guids;

	/**
	 * A row tap returns that folder. An icon tap on a starred entry opens an edit-name dialog.
	 */
	private SelectionListener folderListener = new SelectionListener() {
		public void onIconClick(boolean isStarred, int messageId) {
			if (isStarred) {
				DialogActivity.showOptionsDialog(FolderSelectionPage.this, null, 0, getString(R.string.mail_edit_name), "", "", getString(R.string.edit), getString(R.string.cancel), false, true);
			}
		}

		public void onRowClick(int position) {
			returnSelectedFolder(position);
		}
	};

	private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the SHOW_ALERT action is handled, and the HTML message is reduced to plain text
			// before display.
			if (action != null) {
				if("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
					AppHelper.showAlert(FolderSelectionPage.this,
							intent.getStringExtra("Style"),
							intent.getStringExtra("Title"),
							Html.fromHtml(intent.getStringExtra("Message")).toString());
				}
			}
		}
	};

	// Private Methods
	private void returnSelectedFolder(int position) {
		Intent data = new Intent();
		// position is the same index that onCreate handed to the adapter, so it indexes
		// folderEntries directly.
		FolderManager folderManager = (FolderManager) UserProfile.getAccounts().get(accountUuid);

		data.putExtra("ToAccountUUID", accountUuid);
		data.putExtra("ToFolderUUID", folderManager.folderEntries.get(position).getKey());
		data.putExtra("GUIDs", guids);

		setResult(RESULT_OK, data);
		finish();

		// The toast is raised after finish, naming the folder from the entry's value.
		AppHelper.showToast(this, getString(R.string.mail_moved_to, folderManager.folderEntries.get(position).getValue().name), true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case REQUEST_FOLDER_PICK:
					if ("Positive".equals(intent.getStringExtra("Selection"))) {
						String name = intent.getStringExtra("EditText");
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_folder);
		// Defaults to cancelled, so the back link or the back key reports no selection.
		setResult(RESULT_CANCELED);

		TextView back = (TextView) findViewById(R.id.page_back_message);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		Intent data = getIntent();
		allowEdit = data.getBooleanExtra("AllowEdit", false);
		accountUuid = data.getStringExtra("AccountUUID");
		guids = data.getIntegerArrayListExtra("GUIDs");

		// With no accounts, or without this account, there is nothing to list, so the page closes
		// with the cancelled result.
		if (UserProfile.getAccounts() == null || !UserProfile.getAccounts().containsKey(accountUuid)) {
			finish();
			return;
		}

		ListView folders = (ListView) findViewById(R.id.folder_list);
		adapter = new FolderListAdapter(FolderSelectionPage.this, folderListener, allowEdit, accountUuid);
		folders.setAdapter(adapter);

		FolderManager folderManager = (FolderManager) UserProfile.getAccounts().get(accountUuid);
		// Each folder is added by its index, which returnSelectedFolder later maps back to the
		// entry.
		for (int i = 0; i < folderManager.folderEntries.size(); i++) {
			adapter.add(i);
		}

		// Sized after all rows are added, so the list height covers every folder.
		AppHelper.setListViewHeightFromChildren(folders);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here and registering in onResume limits alerts to the time this page is in
		// front.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");

		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, intentFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the decrement in onStop, so the count returns to its prior value once the
		// page is hidden.
		InboxPage.incrementOverlayDepth();
	}

	@Override
	protected void onStop() {
		super.onStop();

		InboxPage.decrementOverlayDepth();
	}
}
