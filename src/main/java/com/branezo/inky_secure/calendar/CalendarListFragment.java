/*
 * Shows one checkable row for each account folder that holds a calendar appointment whose message
 * is in the message pool. refreshList reconciles the rows with the calendar core view's
 * appointment groups. It adds rows for new account-plus-folder keys, keeps existing ones and
 * removes the rest, then switches between the content view and the empty text. While the fragment
 * is resumed, a local broadcast receiver refreshes the list on calendar view updates and message
 * updates. In dual-pane mode a toolbar search box feeds the core view's search text. Tapping a row
 * flips the folder's showInMenu flag and broadcasts listUpdateAction.
 */
package com.branezo.inky_secure.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CalendarListFragment extends Fragment {

	private LayoutInflater inflater;
	/**
	 * Keyed by account UUID followed directly by folder name, the same key refreshList builds and
	 * later rebuilds from profileKey and title when removing a row.
	 */
	private HashMap<String, CalendarItemHolder> itemViews = new HashMap<>();
	
    /**
     * Action of the local broadcast sent after a row's checkbox changes.
     */
    public static String listUpdateAction = "com.branezo.inky_secure.calendar.list_update";
	
	private LinearLayout listContainer;
	private View contentView;
	private TextView emptyText;
	
    /**
     * Set on the first calendar-namespace update and not cleared here; until then the empty text
     * keeps its layout text instead of the calendar-empty message.
     */
    boolean refreshRequested;
	
    private SearchView searchView;
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates for the calendar namespace and arriving messages refresh the list; a null
			// namespace is logged and ignored.
			if ("com.branezo.inky_secure.VIEW_UPDATE_REQUEST".equals(intent.getAction())) {
				String storeNamespace = intent.getStringExtra("Namespace");
				if (storeNamespace == null) {
					Log.e("CalendarListFragment::onReceive", "Received null Namespace in intent");
					return;
				}
				if (storeNamespace.equals(CoreView.calendarNamespace)) {
                    refreshRequested = true;
                    refreshList(false);
				}
			} else if ("com.branezo.inky_secure.MESSAGES_UPDATED".equals(intent.getAction())) {
				refreshList(false);
			}
		}
	};

    // Toggles the calendar's visibility and notifies the calendar view
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the holder that refreshList attached when it inflated the row.
            CalendarItemHolder holder = (CalendarItemHolder) view.getTag();
            holder.checkBox.toggle();
            FolderItem folderItem = UserProfile.getAccounts().get(holder.profileKey).folders.get(holder.title);
            // Read after toggle, so the flag takes the checkbox's new state.
            folderItem.showInMenu = holder.checkBox.isChecked();
            Intent updateIntent = new Intent(getActivity(), CalendarFragment.class);
            updateIntent.setAction(listUpdateAction);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
        }

    };

    /**
     * With rebuildView true every row is removed and inflated again, which picks up current folder
     * names, colours and checkbox states; with false, existing rows stay untouched and only
     * missing rows are added and stale ones removed.
     */
    private void refreshList(boolean rebuildView) {

        if (rebuildView) {
            for (CalendarItemHolder holder : itemViews.values()) {
                listContainer.removeView(holder.itemView);
            }
            itemViews.clear();
        }

        // Collects the holders referenced by at least one appointment in this pass; any holder
        // left out is removed below.
        HashSet<CalendarItemHolder> usedHolders = new HashSet<>();

        CoreView coreView = CoreView.forNamespace(CoreView.calendarNamespace);

        ArrayList<AppointmentGroup> appointmentGroups = coreView.calendarEvents;

        for (int i = 0; i < appointmentGroups.size(); i++) {
            AppointmentGroup group = appointmentGroups.get(i);
            for (int j = 0; j < group.appointments.size(); j++) {
                Appointment appointment = group.appointments.get(j);

                Message msg = MessagePool.getMessage(appointment.meetingId);

                // Appointments whose meeting message is not in the pool are skipped, so a folder
                // holding only such appointments gets no row.
                if (msg == null) continue;

                FolderManager folderMgr = UserProfile.getAccounts().get(msg.origin.accountUuid);
                FolderItem folderItem = folderMgr.getFolder(msg.origin.folder);

                // Example: account "a1" and folder "Work" give key "a1Work", so all appointments
                // in that folder share a single row.
                String key = msg.origin.accountUuid + msg.origin.folder;

                if (!itemViews.containsKey(key)) {
                    View calendarView = inflater.inflate(R.layout.list_item_calendar, null);

                    TextView folderNameText = (TextView)calendarView.findViewById(R.id.calendar_item_title);
                    folderNameText.setText(folderItem.name);

                    TextView profileNameText = (TextView)calendarView.findViewById(R.id.calendar_item_subtitle);
                    profileNameText.setText(folderMgr.label);

                    View colorCircle = calendarView.findViewById(R.id.folder_color_circle);
                    // mutate() gives this row its own drawable state, so setting the colour does
                    // not recolour other views that share the same background.
                    GradientDrawable circleDrawable = ((GradientDrawable) colorCircle.getBackground().mutate());
                    circleDrawable.setColor(getResources().getColor(folderItem.getColorResId()));


                    CalendarItemHolder holder = new CalendarItemHolder(this);
                    holder.itemView = calendarView;
                    holder.checkBox = (CheckBox)calendarView.findViewById(R.id.calendar_item_checkbox);
                    // The initial check state comes from the folder's showInMenu flag; the click
                    // listener writes it back.
                    holder.checkBox.setChecked(folderItem.showInMenu);
                    holder.profileKey = msg.origin.accountUuid;
                    holder.title = msg.origin.folder;
                    calendarView.setTag(holder);

                    calendarView.setOnClickListener(itemClickListener);

                    listContainer.addView(calendarView);
                    usedHolders.add(holder);
                    itemViews.put(key, holder);


                } else {
                    usedHolders.add(itemViews.get(key));
                }
            }
        }

        // Walks the holders from the last index down and removes each one not used in this pass,
        // both from the layout and from the map.
        for (int i = itemViews.size() - 1; i >= 0; i--) {
            CalendarItemHolder holder = (CalendarItemHolder) itemViews.values().toArray()[i];

            if (!usedHolders.contains(holder)) {
                listContainer.removeView(holder.itemView);
                itemViews.remove(holder.profileKey + holder.title);
            }
        }

        // INVISIBLE rather than GONE, so the hidden view still takes up its layout space.
        boolean showContent = itemViews.size() > 0;
        contentView.setVisibility(showContent ? View.VISIBLE : View.INVISIBLE);
        emptyText.setVisibility(showContent ? View.INVISIBLE : View.VISIBLE);
        if(!showContent && refreshRequested)
            emptyText.setText(R.string.calendar_empty_message);

    }

	/**
	 * Sets the calendar core view's search text and sends a view request; a null term becomes ""
	 * and clears the search. Returns false only when no calendar core view exists.
	 */
	private boolean applySearchFilter(String searchTerm) {
		boolean searchApplied = true;
		
		if(searchTerm == null)
			searchTerm = "";
		
		CoreView coreView = CoreView.forNamespace(CoreView.calendarNamespace);
		
		if (coreView != null) {
			coreView.setUserSearchText(searchTerm);
			coreView.sendViewRequest(false, true, false);
        } else {
            Log.e("CalendarListFragment::applySearchFilter", "No valid core view");
            searchApplied = false;
        }
		return searchApplied;
	}
	
	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
					  @Nullable Bundle savedInstanceState) {
		// Kept for refreshList, which inflates rows with it, so it must be set before the first
		// refresh.
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.content_calendar_list, container, false);

		listContainer = (LinearLayout) view.findViewById(R.id.calendar_list_container);

		contentView = view.findViewById(R.id.calendar_content_view);
		emptyText = (TextView) view.findViewById(R.id.calendar_empty_message);

		// Runs only after listContainer, contentView and emptyText are assigned, because
		// refreshList uses all three.
		refreshList(true);
        
        return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so broadcasts that arrive while paused do not
		// touch the list.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);

		Toolbar topToolBar;
		
		// Picks the toolbar the same way onResume does, so it clears the menu and listener
		// onResume installed.
		if(InboxPage.isDualPane())
        	topToolBar = InboxPage.getPrimaryToolbar();
        else
        	topToolBar = InboxPage.getSecondaryToolbar();
		
		Menu topToolBarMenu = topToolBar.getMenu();
		
		if(topToolBarMenu != null)
			topToolBarMenu.clear();
		
		topToolBar.setOnMenuItemClickListener(null);
	}
	
	private MenuItem searchItem;
	
	@Override
	public void onResume() {
		super.onResume();

		// Listens for both actions the receiver handles; it stays registered until onPause.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.VIEW_UPDATE_REQUEST");
        filter.addAction("com.branezo.inky_secure.MESSAGES_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
		
		Toolbar topToolBar;
		
		if(InboxPage.isDualPane())
        	topToolBar = InboxPage.getPrimaryToolbar();
        else
        	topToolBar = InboxPage.getSecondaryToolbar();
		
		Menu topToolBarMenu = topToolBar.getMenu();
		
		// Cleared before inflating so items left by other screens do not stack with the search
		// menu.
		if(topToolBarMenu != null)
			topToolBarMenu.clear();
		
		// Only the dual-pane toolbar gets the search menu; in single-pane mode the toolbar is
		// cleared and left empty.
		if(InboxPage.isDualPane()) {
			topToolBar.inflateMenu(R.menu.folder_detail_menu);
			// topToolBarMenu was fetched before inflateMenu and is the same toolbar menu, so it
			// now holds the inflated search item.
			searchItem = topToolBarMenu.findItem(R.id.action_search);
			
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			
		    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		        @Override
		        public boolean onQueryTextSubmit(String query) {
		        	// Submit reports whether the filter was applied, while text changes filter on
		        	// every keystroke and return false.
		        	boolean retVal = applySearchFilter(query);
		            return retVal;
		        }

		        @Override
		        public boolean onQueryTextChange(String newText) {
		        	applySearchFilter(newText);
		            return false;
		        }
		    });
	
		    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
	
				@Override
				public boolean onClose() {
					// Logs an analytics event, then clears the search text.
					FlurryAgent.logEvent("Calendar_Search");
					applySearchFilter(null);
					return false;
				}
			});
	
		    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search item clears the filter; returning true lets the
					// collapse go ahead, as the expand handler does for expanding.
					applySearchFilter(null);
					return true;
				}
			});
		}
		// Rebuilds every row on each resume so checkbox states match showInMenu flags that may
		// have changed while paused.
		refreshList(true);
	}

}
