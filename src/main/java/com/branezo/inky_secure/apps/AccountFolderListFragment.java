/*
 * Shows the folders of one account in a list and passes a tapped folder to the hosting activity.
 * The account lives in a static field set through setAccount, so every instance of this fragment
 * shows the same account. The adapter starts empty and is refilled by refresh on every onResume.
 * Each row shows the folder's icon when it has one and its label, falling back to its name; the
 * count and status views are always hidden.
 */
package com.branezo.inky_secure.apps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the folders of the account handed in through setAccount. A tapped folder goes to the host,
 * which must implement AccountFolderListener.
 */
public class AccountFolderListFragment extends Fragment
{
	/**
	 * Static because the drawer sets it before the page is shown; onResume lists it.
	 */
	private static FolderManager account;

	private AccountFolderListener listener;
	private ArrayAdapter<FolderItem> adapter;

	public static void setAccount(FolderManager fm)
	{
		account = fm;
	}

	@Override public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement
		// AccountFolderListener.
		listener = (AccountFolderListener) activity;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_account_folder_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.account_folder_list);
		adapter = new ArrayAdapter<FolderItem>(getActivity(), 0, new ArrayList<FolderItem>())
		{
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled rows keep whatever they showed before, so every view in the row is set
				// again below. This includes clearing the icon when the folder has none.
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.nav_list_item, parent, false);
				FolderItem item = getItem(position);
				ImageView icon = (ImageView) row.findViewById(R.id.nav_item_icon);
				if (item.iconResId != 0)
					icon.setImageResource(item.iconResId);
				else
					icon.setImageDrawable(null);
				((TextView) row.findViewById(R.id.nav_item_title)).setText(item.label != null ? item.label : item.name);
				// FolderItem.count is the folder's view limit, not a message count
				row.findViewById(R.id.nav_item_count).setVisibility(View.GONE);
				row.findViewById(R.id.nav_item_status).setVisibility(View.GONE);
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (listener != null)
					listener.onAccountFolderSelected(adapter.getItem(position));
			}
		});
		return view;
	}

	@Override public void onResume()
	{
		super.onResume();
		refresh();
	}

	/**
	 * Refills the list from the account's sorted folder entries.
	 */
	public void refresh()
	{
		// refresh can be reached before onCreateView has created the adapter; in that case it does
		// nothing.
		if (adapter == null)
			return;
		adapter.clear();
		// With no account set, the list is left empty rather than keeping old rows. Folders are
		// added in the iteration order of folderEntries.
		if (account != null)
			for (Map.Entry<String, FolderItem> entry : account.folderEntries)
				adapter.add(entry.getValue());
		adapter.notifyDataSetChanged();
	}
}
