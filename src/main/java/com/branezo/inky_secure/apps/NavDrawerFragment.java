/*
 * Shows the navigation drawer as a swipe-to-refresh list of mailbox, account and action rows, and
 * sets up the host toolbar's refresh and add-email menu items. onAttach stores the host activity
 * as both the NavListener and the InboxPage. onCreate hands a stack of tips to the TipManager, and
 * onCreateView wires up the refresh layout and list, then builds the rows. onResume re-inflates
 * the toolbar menu, registers the new-mail receiver, shows any pending security prompt and starts
 * tip scheduling; onPause undoes the receiver and the scheduling. The adapter is given
 * accountStatusListener, which picks a dialog from an account's verification state.
 */
package com.branezo.inky_secure.apps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.TipManager;
import com.branezo.inky_secure.TipType;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.discovery.AddEmailSelectionPage;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.settings.CertificateInfo;
import com.branezo.inky_secure.settings.VerificationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * NavDrawerFragment is the left hand navigation drawer.
 */
public class NavDrawerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Holds the certificate failure of the last account found in CERT_FAIL, or null if that
	 * account had none recorded. Being static, it is shared by every instance of this fragment.
	 */
	public static CertificateInfo pendingCertificate = null;

	// Child views that can be changed as needed
	private ListView listView;
	/**
	 * Stays null until onCreateView runs, which is why refreshAccounts checks it before doing
	 * anything.
	 */
	SwipeRefreshLayout refreshLayout;
	/**
	 * Gets its tips in onCreate and its container in onCreateView; it is started in onResume and
	 * stopped in onPause.
	 */
	private TipManager navigationHelper = new TipManager();
	/**
	 * Created by the first populateList call and reused afterwards; NavItemClickListener reads the
	 * tapped row from it by position.
	 */
	NavListAdapter adapter;

	/**
	 * A swipe asks for a blocking refresh, so the spinner stays visible while the check runs.
	 */
	@Override public void onRefresh()
	{
		refreshAccounts(true);
	}

	/**
	 * Starts InkyInterfaceService with the USR_REQ_CHECK_EMAIL request type. When isBlocking is
	 * true, the spinner is shown and a timer hides it after Constants.FETCH_TIMEOUT; when false,
	 * the spinner is cleared at once. Does nothing before onCreateView has set refreshLayout.
	 */
	public void refreshAccounts(boolean isBlocking)
	{
		if (refreshLayout != null)
		{
			refreshLayout.setRefreshing(isBlocking);
			final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
			intent.putExtra("CoreRequestType", ServiceRequest.USR_REQ_CHECK_EMAIL);
			getActivity().startService(intent);

			// The timer hides the spinner whether or not the mail check has finished.
			if (isBlocking)
			{
				/* Hides the spinner after FETCH_TIMEOUT. */
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						refreshLayout.setRefreshing(false);
					}
				}, Constants.FETCH_TIMEOUT);
			}
		}
	}

	@Override public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so new-mail updates only reach this fragment
		// while it is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMailReceiver);
		navigationHelper.stopScheduling();
	}

	@Override public void onResume()
	{
		super.onResume();
		final Toolbar primaryToolBar = InboxPage.getPrimaryToolbar();
		if (primaryToolBar != null)
		{
			// The menu is cleared before inflating, so a second resume does not add the nav_drawer
			// items twice.
			final Menu menuItems = primaryToolBar.getMenu();
			if (menuItems != null)
				menuItems.clear();
			primaryToolBar.inflateMenu(R.menu.nav_drawer);
			final MenuItem settingsItem = primaryToolBar.getMenu().findItem(R.id.refresh_list);
			// Despite its name, settingsItem is the refresh item. Calling mutate lets the tint
			// change this icon without changing other uses of the same drawable.
			Drawable drawable = settingsItem.getIcon();
			drawable.mutate().setColorFilter(ContextCompat.getColor(inboxPage,
					R.color.main_color), PorterDuff.Mode.SRC_IN);
			settingsItem.setIcon(drawable);

			primaryToolBar.getMenu().findItem(R.id.add_email).getIcon().mutate()
					.setColorFilter(ContextCompat.getColor(inboxPage, R.color.main_color),
							PorterDuff.Mode.SRC_IN);

			// This replaces any earlier click listener on the shared toolbar. Refresh is passed to
			// the host's onMenuAction rather than calling refreshAccounts here.
			primaryToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
			{
				@Override public boolean onMenuItemClick(MenuItem item)
				{
					try
					{

						switch (item.getItemId())
						{

							case R.id.refresh_list:
								if (listener != null)
									listener.onMenuAction();
								return true;

							case R.id.add_email:
								Intent i = new Intent(inboxPage, AddEmailSelectionPage.class);
								startActivity(i);
								return true;

						}
					}
					catch (Exception e)
					{
						// should not happen
					}
					// Unknown item ids, and any exception thrown while handling an item, return
					// false, leaving the click unhandled.
					return false;
				}

			});

		}

		InboxPage.setDefaultNavHeader(getActivity());

		final IntentFilter filter = new IntentFilter();
		// This action string must match the one the broadcast is sent with, or onReceive never
		// fires.
		filter.addAction("com.branezo.inky_secure.NEW_MAIL_UPDATED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMailReceiver, filter);

		// A prompt queued in Dispatcher is shown once and then cleared, so the next resume does
		// not show it again.
		if (Dispatcher.getSecurityPromptNeeded())
		{
			AppHelper.showLoginPage(inboxPage, Dispatcher.getPendingPrompt());
			Dispatcher.clearSecurityPrompt();
		}

		navigationHelper.scheduleTips();
	}

	public void notifyAdapterChanged()
	{
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the rows in this order: home header, enabled mailboxes by sortIndex, drafts, outbox,
	 * calendar, contacts, addresses header, accounts by sortPriority, then the options header and actions.
	 * With no accounts, only the options section is built. Skipped until the view exists and the
	 * fragment is added, since getString needs an attached context.
	 */
	public void populateList()
	{
		if (listView != null && isAdded())
		{
			final ArrayList<NavItem> navList = new ArrayList<NavItem>();

			// With no accounts, everything down to the account rows is skipped and only the
			// options section is added.
			if (UserProfile.getAccounts().size() > 0)
			{
				navList.add(new NavItem(getString(R.string.home)));

				final Map<String, Mailbox> boxes = UserProfile.getMailboxes();
				// The entries are copied into a list because the map itself cannot be sorted. The
				// sort is ascending by sortIndex: for indices 2 and 5 the comparator returns -3,
				// so 2 comes first. Collections.sort is stable, so equal indices keep the map's
				// iteration order.
				final List<Map.Entry<String, Mailbox>> list = new LinkedList<Map.Entry<String, Mailbox>>(boxes.entrySet());
				Collections.sort(list, new Comparator<Map.Entry<String, Mailbox>>()
				{
					private int compareByMailboxOrder(Map.Entry<String, Mailbox> lhs, Map.Entry<String, Mailbox> rhs)
					{
						return lhs.getValue().sortIndex - rhs.getValue().sortIndex;
					}

					@Override public int compare(Map.Entry<String, Mailbox> lhs, Map.Entry<String, Mailbox> rhs)
					{
						return compareByMailboxOrder(lhs, rhs);
					}
				});

				for (Map.Entry<String, Mailbox> boxItem : list)
				{

					final Mailbox box = boxItem.getValue();
					// Disabled mailboxes are still sorted but are not given a row.
					if (box.enabled) // list only the enabled mailboxes
					{
						navList.add(new NavItem(box));
					}
				}

				// Drafts and outbox come from their own UserProfile fields rather than the mailbox
				// map, and are added without an enabled check. Their type is changed from MAILBOX
				// so they can be told apart from ordinary mailboxes.
				final NavItem draftsList = new NavItem(UserProfile.draftsMailbox);
				draftsList.type = NavItemType.DRAFT_LIST;
				navList.add(draftsList);

				final NavItem outboxList = new NavItem(UserProfile.outboxMailbox);
				outboxList.type = NavItemType.OUTBOX_LIST;
				navList.add(outboxList);

				navList.add(new NavItem(getString(R.string.nav_drawer_calendar_title), R.drawable.ic_calendar, NavItemType.CALENDAR));
				navList.add(new NavItem(getString(R.string.title_contacts), R.drawable.nav_icon_contacts, NavItemType.CONTACTS));
				navList.add(new NavItem(getString(R.string.email_addresses)));

				// generate list of each account
				final Hashtable<String, FolderManager> accounts = UserProfile.getAccounts();
				// Sorted ascending by sortPriority in the same way, so a lower value is listed
				// higher.
				final List<Map.Entry<String, FolderManager>> sortedAccounts = new LinkedList<Map.Entry<String, FolderManager>>(accounts.entrySet());
				Collections.sort(sortedAccounts, new Comparator<Map.Entry<String, FolderManager>>()
				{
					private int compareByAccountPosition(Map.Entry<String, FolderManager> lhs, Map.Entry<String, FolderManager> rhs)
					{
						return lhs.getValue().sortPriority - rhs.getValue().sortPriority;
					}

					@Override public int compare(Map.Entry<String, FolderManager> lhs, Map.Entry<String, FolderManager> rhs)
					{
						return compareByAccountPosition(lhs, rhs);
					}
				});

				for (Map.Entry<String, FolderManager> curAccount : sortedAccounts)
				{
					navList.add(new NavItem(curAccount.getValue()));
				}
			}

			navList.add(new NavItem(getString(R.string.options)));

			navList.add(new NavItem(getString(R.string.add_new_account), R.drawable.nav_icon_add_email, NavItemType.ADD_ACCOUNT));
			navList.add(new NavItem(getString(R.string.settings_title), R.drawable.nav_icon_settings, NavItemType.SETTINGS));
			navList.add(new NavItem(getString(R.string.help), R.drawable.nav_icon_help, NavItemType.HELP));
			navList.add(new NavItem(getString(R.string.send_feedback), R.drawable.nav_icon_send_feedback, NavItemType.SEND_FEEDBACK));
			navList.add(new NavItem(getString(R.string.share_social), R.drawable.nav_icon_tell_a_friend, NavItemType.SOCIAL_SHARE));
			navList.add(new NavItem(getString(R.string.send_logs), R.drawable.nav_icon_send_logs, NavItemType.SEND_LOGS));
			navList.add(new NavItem(getString(R.string.logout_app_title), R.drawable.icon_nav_exit_app, NavItemType.LOGOUT));
			// The first build creates the adapter and attaches accountStatusListener. Later builds
			// replace its contents in place, so the listener is set only once and the ListView
			// keeps the same adapter.
			if (adapter == null)
			{
				adapter = new NavListAdapter(getActivity(), navList);
				adapter.setAccountStatusListener(accountStatusListener);
			}
			else
			{
				adapter.clear();
				adapter.addAll(navList);
			}

			// The adapter is attached only once; later calls rely on the clear and addAll above to
			// refresh the rows.
			if (listView.getAdapter() == null)
			{
				listView.setAdapter(adapter);
			}
			// Each build installs a new click listener, which replaces the previous one.
			listView.setOnItemClickListener(new NavItemClickListener(this));
		}
	}

	private BroadcastReceiver newMailReceiver = new BroadcastReceiver()
	{

		@Override public void onReceive(Context context, Intent intent)
		{

			// Only redraws the existing rows; it does not rebuild the list, so new or removed
			// mailboxes and accounts need a populateList call.
			if ("com.branezo.inky_secure.NEW_MAIL_UPDATED".equals(intent.getAction()))
			{
				adapter.notifyDataSetChanged();
			}

		}
	};
	/**
	 * The state checks run in this order: CERT_FAIL, OAUTH_FAIL, WAITING, DISABLED, any other
	 * state that is not GOOD, then GOOD with a pending secondary-identity update. A null account,
	 * or a GOOD account with no pending update, shows nothing.
	 */
	private AccountStatusListener accountStatusListener = new AccountStatusListener()
	{
		@Override public void onAccountStatus(FolderManager f)
		{
			if (f != null)
			{
				final VerificationState state = f.getOverallStatus();
				if (state == VerificationState.CERT_FAIL)
				{
					// certificate has failed
					pendingCertificate = f.getCertFailure();
					// Without a recorded certificate only a warning is shown. With one, an options
					// dialog under trustCertificateRequest offers to remove the account or accept
					// the certificate.
					if (pendingCertificate == null)
						AppHelper.showDialog(getActivity(), getString(R.string.status_warning), f.getStatusMessage(), 0);
					else
						DialogActivity.showOptionsDialog(getActivity(), null, Constants.trustCertificateRequest
								, getString(R.string.status_warning), f.getStatusMessage(), null, getString(R.string.remove_account),
								getString(R.string.accept_certificate), false, false);
				}
				else if (state == VerificationState.OAUTH_FAIL)
				{
					// The dialog carries f.accountName under the key UUID together with the
					// REQUEST_REAUTHENTICATE request code.
					final Bundle b = new Bundle();
					b.putString("UUID", f.accountName);
					DialogActivity.showDialogWithSidecar(getActivity(), null, Constants.REQUEST_REAUTHENTICATE,
							getString(R.string.please_authenticate), getString(R.string.oauth_authenticate_needed_for_fetch), null,
							getString(R.string.authenticate), getString(R.string.no_auth), false, false, b);
				}
				else if (state == VerificationState.WAITING)
				{
					// the account is still being configured
					AppHelper.showDialogResType(getActivity(), R.string.status_notification, R.string.account_still_configuring, 0);
				}
				else if (state == VerificationState.DISABLED) // if state is disabled we inform the user
				{
					// Like the OAuth case, this passes f.accountName under UUID, here with
					// resetConnectionRequest, and offers try again or cancel.
					final Bundle b = new Bundle();
					b.putString("UUID", f.accountName);
					DialogActivity.showDialogWithSidecar(getActivity(), null, Constants.resetConnectionRequest, getString
									(R.string.check_connection_occur_title),
							f.getStatusMessage(),
							null, getString(R.string.try_again), getString(R.string.cancel), false, false, b);
				}
				else if (state != VerificationState.GOOD) // any other state that is not good shows a warning
				{
					AppHelper.showDialog(getActivity(), getString(R.string.status_warning), f.getStatusMessage(), 0);
				}
				else if (f.secondaryIdentity.wasUpdated) {
					// The flag is cleared before the dialog is shown, so the success message
					// appears only once per update.
					f.secondaryIdentity.wasUpdated = false;
					AppHelper.showDialog(getActivity(), getString(R.string.title_success),
							getString(R.string.update_account_success, f.label), 0);
				}

			}
		}
	};
	NavListener listener;

	InboxPage inboxPage;

	@Override public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Both casts throw ClassCastException unless the host activity implements NavListener and
		// is an InboxPage.
		listener = (NavListener) activity;
		inboxPage = (InboxPage) activity;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Because of the push order, EXTERNAL_INTENTS ends on top of the stack and HOME_MAILBOXES
		// at the bottom.
		Stack<TipType> tips = new Stack<TipType>();

		tips.push(TipType.HOME_MAILBOXES);
		tips.push(TipType.RATE_US);
		tips.push(TipType.HOME_ACCOUNTS);
		tips.push(TipType.HOME_SETTINGS);
		tips.push(TipType.HOME_ACCT_STATUS);
		tips.push(TipType.EXTERNAL_INTENTS);

		// The host activity must also be castable to AppCompatActivity.
		navigationHelper.attach((AppCompatActivity) this.getActivity(), tips);
	}

	@Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{

		View v = inflater.inflate(com.branezo.inky_secure.R.layout.fragment_nav_drawer, container, false);
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setEnabled(true);
		refreshLayout.setLongClickable(false);
		listView = (ListView) v.findViewById(R.id.nav_listview);
		navigationHelper.setTipContainer((ViewGroup) v.findViewById(R.id.tip_container), 0);
		// Safe to call here because listView has just been set and the fragment is already added.
		populateList(); // populate our mailbox list
		return v;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

}
