package com.branezo.inky_secure.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.settings.VerificationState;

import java.util.List;

/**
 * Rows of the navigation drawer: headers, mailboxes (drafts and outbox among them), actions and
 * accounts. A mailbox row shows Mailbox.viewLabel with viewType as its icon and position as its
 * tint, its title bold while it has new mail; an account row shows its label with totalCount as icon and sortOrder as tint, plus a
 * status indicator that reports taps to the AccountStatusListener.
 */
public class NavListAdapter extends ArrayAdapter<NavItem>
{
	private static final int viewTypeHeader = 0;
	private static final int viewTypeItem = 1;

	private AccountStatusListener statusListener;

	public NavListAdapter(Context context, List<NavItem> items)
	{
		super(context, 0, items);
	}

	public void setAccountStatusListener(AccountStatusListener listener)
	{
		statusListener = listener;
	}

	@Override public int getViewTypeCount()
	{
		return 2;
	}

	@Override public int getItemViewType(int position)
	{
		return getItem(position).isHeader ? viewTypeHeader : viewTypeItem;
	}

	@Override public boolean isEnabled(int position)
	{
		return !getItem(position).isHeader;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		final NavItem item = getItem(position);
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		if (item.isHeader)
		{
			View view = convertView != null ? convertView : inflater.inflate(R.layout.nav_list_header, parent, false);
			((TextView) view.findViewById(R.id.nav_header_title)).setText(item.title);
			return view;
		}

		View view = convertView != null ? convertView : inflater.inflate(R.layout.nav_list_item, parent, false);
		ImageView iconView = (ImageView) view.findViewById(R.id.nav_item_icon);
		TextView titleView = (TextView) view.findViewById(R.id.nav_item_title);
		TextView countView = (TextView) view.findViewById(R.id.nav_item_count);
		ImageView statusView = (ImageView) view.findViewById(R.id.nav_item_status);
		titleView.setTypeface(null, Typeface.NORMAL);
		iconView.clearColorFilter();
		iconView.setImageDrawable(null);
		countView.setVisibility(View.GONE);
		statusView.setVisibility(View.GONE);
		statusView.setOnClickListener(null);

		if (item.type == NavItemType.ACCOUNT && item.account != null)
		{
			final FolderManager account = item.account;
			titleView.setText(account.label);
			if (account.totalCount != 0)
				iconView.setImageResource(account.totalCount);
			iconView.setColorFilter(account.sortOrder);
			if (account.unreadCount > 0)
			{
				countView.setText(Integer.toString(account.unreadCount));
				countView.setVisibility(View.VISIBLE);
			}
			final VerificationState state = account.getOverallStatus();
			if (state != VerificationState.GOOD || account.secondaryIdentity.wasUpdated)
			{
				statusView.setImageResource(state == VerificationState.GOOD ? R.drawable.ic_check_circle_24dp
						: state == VerificationState.WAITING ? R.drawable.ic_hourglass_24dp : R.drawable.ic_warning_black_24dp);
				statusView.setVisibility(View.VISIBLE);
				statusView.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						if (statusListener != null)
							statusListener.onAccountStatus(account);
					}
				});
			}
		}
		else if (item.mailbox != null)
		{
			titleView.setText(item.mailbox.viewLabel);
			// New mail in the mailbox (UIMailboxes, then NEW_MAIL_UPDATED) shows its title in bold
			if (item.mailbox.newMail)
				titleView.setTypeface(null, Typeface.BOLD);
			if (item.mailbox.viewType != 0)
				iconView.setImageResource(item.mailbox.viewType);
			iconView.setColorFilter(item.mailbox.position);
		}
		else
		{
			// Actions, and drafts or outbox while their mailbox is not loaded yet
			titleView.setText(item.type == NavItemType.DRAFT_LIST ? getContext().getString(R.string.nav_drafts)
					: item.type == NavItemType.OUTBOX_LIST ? getContext().getString(R.string.nav_outbox) : item.title);
			if (item.iconRes != 0)
				iconView.setImageResource(item.iconRes);
		}
		return view;
	}
}
