/*
 * Shows a list of Mailbox objects, one row per item. getView inflates row_mailbox itself rather
 * than the resource passed to the constructors. Each call sets the icon, its tint, the label, the
 * description and a pin marker from the item, so recycled rows never keep stale content.
 */
package com.branezo.inky_secure.mailbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

import java.util.List;

public class MailboxItemAdapter extends ArrayAdapter<Mailbox>{

	public MailboxItemAdapter(Context context, int resource) {
		super(context, resource);
	}

	public MailboxItemAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public MailboxItemAdapter(Context context, int resource, int textViewResourceId, List<Mailbox> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public MailboxItemAdapter(Context context, int resource, int textViewResourceId, Mailbox[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public MailboxItemAdapter(Context context, int resource, List<Mailbox> objects) {
		super(context, resource, objects);
	}

	public MailboxItemAdapter(Context context, int resource, Mailbox[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View mainView = convertView;

		Mailbox item = getItem(position);

		// Only a missing view is inflated. New rows get a 240-pixel minimum height, and recycled
		// rows already carry it.
		if (mainView  == null){
			LayoutInflater layoutInflater;
			layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainView = layoutInflater.inflate(R.layout.row_mailbox, null);
			mainView.setMinimumHeight(240);
		}
		
		((ImageView) mainView.findViewById(R.id.icon)).setImageResource(item.viewType);
		((ImageView) mainView.findViewById(R.id.icon)).setColorFilter(item.position);

		((TextView) mainView.findViewById(R.id.label)).setText(item.viewLabel);
		((TextView) mainView.findViewById(R.id.description)).setText(item.description);
		// The pin marker is visible only when the mailbox's sourceUuid is in the profile's pinned
		// set. GONE also removes the space the marker would take.
		mainView.findViewById(R.id.linkedPin).setVisibility(UserProfile.pinnedUuids.contains(item.sourceUuid)? View.VISIBLE: View.GONE);

		return mainView;
	}

	
	
}
