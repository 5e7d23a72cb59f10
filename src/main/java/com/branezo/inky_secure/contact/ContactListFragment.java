/*
 * Shows the user's contacts as an expandable list grouped by label, with toolbar search and an
 * import from the device address book. Searches go to InkyInterfaceService as GET_CONTACT_HEADERS
 * requests, and refreshes go through ContactPool.requestContactHeaders. The list is rebuilt
 * whenever a local CONTACTS_RECEIVED broadcast carries contact ids; that receiver is registered
 * only between onResume and onPause. Static fields carry the scroll position across fragment
 * instances, and the static flags suppressSearch and searchOpening stop search callbacks that fire
 * while the menu is rebuilt or a contact is tapped from sending requests. Import reads the device
 * contacts on a worker thread, builds vCard text and sends it to the service as an IMPORT_CONTACTS
 * request.
 */
package com.branezo.inky_secure.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.branezo.inky_secure.InboxFragmentManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.PageType;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListFragment extends Fragment {
    /**
     * Set just before the programmatic expand in setupSearchMenu, so the expand listener leaves
     * suppressSearch on for that expand; the listener then clears this flag.
     */
    public static boolean searchOpening = false;
    public static boolean initialized = false;
    /**
     * While true, searchContacts returns false without starting the service. setupSearchMenu and a
     * child tap set it; a user-driven expand of the search item clears it, and so does the delayed
     * runnable in setupSearchMenu.
     */
    public static boolean suppressSearch = false;
    /**
     * Passed to the confirm dialog for import and compared in onActivityResult to recognise that
     * dialog's answer.
     */
    static int requestCode = 1;
    private static final String LIST_STATE_KEY = "ListState";
    private static final String LIST_POSITION_KEY = "ListPosition";
    private static final String ITEM_POSITION_KEY = "ItemPosition";
    /**
     * These three are static so the scroll state outlives this fragment instance. onPause writes
     * them; onCreateView, onResume and the broadcast receiver read them.
     */
    static Parcelable savedListState = null;
    static int savedFirstPosition;
    static int savedTopOffset;
    MenuItem searchMenuItem;
    ExpandableListView listView;
    private InboxPage inboxPage;
    ContactsAdapter adapter;
    SearchView searchView;
    ContactProfileListener profileListener;
    /**
     * Holds the contact id from adapter.getCid of the last tapped child, not a row index; -1 means
     * none. The receiver maps it back to a flat row after each rebuild.
     */
    Integer selectedPosition = -1;
    /**
     * The last filter sent, or "" after an unfiltered search. setupSearchMenu uses it to reopen
     * the search view with the same query.
     */
    String searchFilter = "";
    /**
     * True between onPause and onResume; while true, the end of an enter animation does not
     * request contact headers.
     */
    boolean paused;
    private int pendingCount;

    /**
     * Only starts the service request and returns true; it does not wait for the result. It
     * returns false and sends nothing while suppressSearch is set.
     */
    final boolean searchContacts(String filter) {
        if(suppressSearch) return false;
        Intent serviceIntent = new Intent(getActivity(), InkyInterfaceService.class);
        serviceIntent.putExtra("CoreRequestType", ServiceRequest.GET_CONTACT_HEADERS);
        // A null filter comes from closing or collapsing the search and sends no SearchFilter
        // extra. An empty string typed into the search is still sent as "" and also stored.
        if(filter!=null) {
            serviceIntent.putExtra("SearchFilter", filter);
            searchFilter = filter;
        }
        else {
            searchFilter = "";
        }
        getActivity().startService(serviceIntent);
        return true;
    }

    /**
     * Shows the progress spinner, then queries the device contacts on a new thread. For each
     * contact id it runs separate Data queries for email, phone, organization, nickname,
     * structured name and postal rows, and merges the results into one VCard2 per id. It then
     * joins the vCards that pass hasContent and posts the result to the main thread.
     */
    private void importContacts() {
        AppHelper.showProgressSpinner(getActivity());
        AppHelper.setProgressStatusMessage(getActivity(), getString(R.string.msg_importing_contacts));
        // Taken before the thread starts, so the posted step can still start the service when
        // getActivity() returns null by then.
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                // Keyed by contact id; the get branch below reuses an existing card if an id is
                // seen again.
                Map<String, VCard2> vCardMap = new HashMap<String, VCard2>();
                ContentResolver cr = getActivity().getContentResolver();
                String[] projection = new String[]{ContactsContract.Contacts._ID};
                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        projection, null, null, null);

                while (cursor.moveToNext()) {
                    String mimeType = "";
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String commonDataKind = "";
                    // Both branches choose the same email item type; only the mimetype column
                    // constant differs.
                    if (AppHelper.supportsHoneycomb()) {
                        mimeType = ContactsContract.Data.MIMETYPE;
                        commonDataKind = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    } else {
                        mimeType = ContactsContract.Contacts.Data.MIMETYPE;
                        commonDataKind = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    }

                    // Reuses the variable; the contact id query above has already consumed the
                    // first projection.
                    projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
                    String selection = mimeType + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                    // The argument order matches the placeholders: mimetype first, then contact
                    // id.
                    String[] selectionArgs = new String[]{commonDataKind, contactId};

                    Cursor emailCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                            projection, selection, selectionArgs, null);

                    VCard2 vCard = null;
                    if (!vCardMap.containsKey(contactId)) {
                        vCard = new VCard2();
                        vCardMap.put(contactId, vCard);
                    } else {
                        vCard = vCardMap.get(contactId);
                    }
                    // The phone, organization, nickname, name and postal queries all run inside
                    // this block. A contact whose email query returns a null cursor therefore adds
                    // nothing, and its card stays empty and fails hasContent.
                    if (emailCursor != null) {
                        int addressIndex = 0;
                        int typeIndex = 0;
                        if (AppHelper.supportsHoneycomb()) {
                            addressIndex = emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.ADDRESS);
                            typeIndex = emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.TYPE);
                        } else {
                            addressIndex = emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA);
                            typeIndex = emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.TYPE);
                        }
                        while (emailCursor.moveToNext()) {
                            String address = emailCursor.getString(addressIndex);
                            int type = emailCursor.getInt(typeIndex);
                            // addEmail drops repeated addresses and lets a later non-null type
                            // replace the stored one.
                            vCard.addEmail(address, AddressType2.fromValue(type));
                        }
                        String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
                        // In this query and the next two the contact id comes first, matching
                        // their selections; the name and postal queries put the mimetype first,
                        // matching theirs.
                        String[] phoneSelectionArgs = {contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                        String phoneSelection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                phoneProjection, phoneSelection, phoneSelectionArgs, null);
                        if (phoneCursor != null) {
                            int phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int typeIndex2 = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                            while (phoneCursor.moveToNext()) {
                                String number = phoneCursor.getString(phoneIndex);
                                int type2 = phoneCursor.getInt(typeIndex2);
                                vCard.addPhone(number, PhoneType2.fromValue(type2));
                            }
                            phoneCursor.close();
                        }
                        // data1 is the generic data column, which holds the company name on
                        // organization rows.
                        String[] organizationProjection = new String[]{
                                "data1",
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                        };
                        String[] organizationSelectionArgs = {contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                        String selectionOrganization = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                organizationProjection, selectionOrganization, organizationSelectionArgs, null);
                        if (organizationCursor != null) {
                            int companyIndex = organizationCursor.getColumnIndex("data1");
                            int titleIndex = organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
                            // Several organization rows merge through mergeValue: a later value
                            // wins only if the kept one is empty or null, or the later one
                            // contains it.
                            while (organizationCursor.moveToNext()) {
                                String company = organizationCursor.getString(companyIndex);
                                String title = organizationCursor.getString(titleIndex);
                                vCard.setOrganization(company);
                                vCard.setTitle(title);
                            }
                            organizationCursor.close();
                        }
                        // Rows of Nickname type. The value read is their nickname column.
                        String[] nicknameProjection = new String[]{ContactsContract.CommonDataKinds.Nickname.NAME};
                        String[] nicknameSelectionArgs = {contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
                        String selectionNickname = ContactsContract.CommonDataKinds.Nickname.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        Cursor nicknameCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                nicknameProjection, selectionNickname, nicknameSelectionArgs, null);
                        if (nicknameCursor != null) {
                            int nicknameIndex = nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
                            while (nicknameCursor.moveToNext()) {
                                String nickname = nicknameCursor.getString(nicknameIndex);
                                vCard.setNickname(nickname);
                            }
                            nicknameCursor.close();
                        }
                        String[] nameProjection = new String[]{
                                StructuredName.GIVEN_NAME,
                                StructuredName.MIDDLE_NAME,
                                StructuredName.FAMILY_NAME,
                        };
                        String[] nameSelectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
                        // Phone.MIMETYPE is the shared Data mimetype column, so this selects
                        // structured-name rows, not phone rows.
                        String nameSelection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                        Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                nameProjection, nameSelection, nameSelectionArgs, null);
                        if (nameCursor != null) {
                            int givenNameIndex = nameCursor.getColumnIndex(StructuredName.GIVEN_NAME);
                            int middleNameIndex = nameCursor.getColumnIndex(StructuredName.MIDDLE_NAME);
                            int familyNameIndex = nameCursor.getColumnIndex(StructuredName.FAMILY_NAME);
                            while (nameCursor.moveToNext()) {
                                String givenName = nameCursor.getString(givenNameIndex);
                                String middleName = nameCursor.getString(middleNameIndex);
                                String familyName = nameCursor.getString(familyNameIndex);
                                vCard.setFirstName(givenName);
                                vCard.setMiddleName(middleName);
                                vCard.setLastName(familyName);
                            }
                            nameCursor.close();
                        }
                        String[] addressProjection = new String[]{
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
                        };
                        String[] addressSelectionArgs = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, contactId};
                        String addressSelection = ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                        Cursor addressCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                addressProjection, addressSelection, addressSelectionArgs, null);
                        if (addressCursor != null) {
                            int streetIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                            int cityIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                            int regionIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                            int postCodeIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                            int countryIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                            while (addressCursor.moveToNext()) {
                                String street = addressCursor.getString(streetIndex);
                                String city = addressCursor.getString(cityIndex);
                                String region = addressCursor.getString(regionIndex);
                                String postCode = addressCursor.getString(postCodeIndex);
                                String country = addressCursor.getString(countryIndex);
                                // setStreet turns line breaks into spaces and escapes commas
                                // before merging.
                                vCard.setStreet(street);
                                vCard.setCity(city);
                                vCard.setState(region);
                                vCard.setZip(postCode);
                                vCard.setCountry(country);
                            }
                            addressCursor.close();
                        }
                        // Gives other threads a turn between contacts during a long import.
                        Thread.yield();
                        emailCursor.close();
                    }
                }
                // The merged cards are concatenated only after all contacts have been read.
                // hasContent may set a card's lastName from its organization or first email before
                // toVCard runs. Cards with no email address are left out.
                cursor.close();
                String vCards = "";
                for (VCard2 vc : vCardMap.values()) {
                    if (vc.hasContent()) {
                        vCards += vc.toVCard();
                    }
                }
                final String fvCards = vCards;
                // Posted to the main looper because the spinner, dialogs and service start below
                // are done from the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null)
                            AppHelper.hideProgressSpinner(activity);
                        // Non-empty text goes to the service in one VCardString extra and is
                        // followed by a header refresh. Empty text shows the "no contacts" dialog,
                        // but only while an activity is still attached.
                        if (!fvCards.isEmpty()) {
                            Intent serviceIntent = new Intent(appContext, InkyInterfaceService.class);
                            //request type param
                            serviceIntent.putExtra("CoreRequestType", ServiceRequest.IMPORT_CONTACTS);
                            serviceIntent.putExtra("VCardString", fvCards);
                            appContext.startService(serviceIntent);
                            notifyContactsChanged();
                        } else if (activity != null) {
                            AppHelper.showDialogRes(activity, R.string.title_oops, R.string.msg_no_contacts_found);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing when no contact is selected; otherwise it clears the list selection and resets
     * the stored contact id to -1.
     */
    public void clearSelection() {
        if (selectedPosition != -1){
            listView.setSelection(-1);
            selectedPosition = -1;
        }
    }



    /**
     * Same request as refreshContacts; called after an import is handed to the service.
     */
    public void notifyContactsChanged() {
        ContactPool.requestContactHeaders();
    }

    /**
     * Back on the list from a contact: the search item that a contact tap hid is shown again, the
     * selection is cleared and the headers are asked for anew; their broadcast reapplies the
     * saved scroll state.
     */
    public void restoreList() {
        if (searchMenuItem != null)
            searchMenuItem.setVisible(true);
        clearSelection();
        refreshContacts();
    }

    public void setupSearchMenu() {
        // Set first, so that query, close and collapse callbacks fired while the menu is rebuilt
        // send no search.
        suppressSearch = true;
        Toolbar toolbar = InboxPage.getPrimaryToolbar();
        Menu menu = toolbar.getMenu();
        if(menu!=null)
            menu.clear();
        toolbar.setOnMenuItemClickListener(menuListener);
        toolbar.inflateMenu(R.menu.fragment_contact_list_menu);
        // findItem works on the same Menu object that inflateMenu has just filled.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because a search is already sent on every text
                // change.
                return true;
            }


            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke starts a request unless searching is suppressed. Returning false
                // lets SearchView apply its default handling.
                searchContacts(query);

                return false;
            }
        });
        searchView.setOnCloseListener(
                new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search view sends an unfiltered request.
                        searchContacts(null);
                        return false;
                    }
                }

        );
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // A user expand (searchOpening false) turns searching back on. The programmatic
                // expand below sets searchOpening, so suppressSearch stays on for it.
                if (!searchOpening) {
                    suppressSearch = false;
                }
                searchOpening = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // A collapse caused by a child tap happens with suppressSearch set, so it does not
                // reload the full list.
                if (!suppressSearch)
                    searchContacts(null);
                return true;
            }
        });
        // The search is reopened with the kept filter only on the contact list page and only when
        // a non-empty filter is stored.
        if(searchMenuItem != null && searchView != null && searchView.getVisibility() == View.VISIBLE &&
                searchFilter != null && !searchFilter.isEmpty() && InboxFragmentManager.currentPageType() == PageType.CONTACT_LIST){
            suppressSearch = true;
            searchView.setIconified(false);
            suppressSearch = true;
            searchOpening = true;
            MenuItemCompat.expandActionView(searchMenuItem);
            // After 1000 ms both flags are cleared first, so entering the kept query through
            // searchView.setQuery sends a search again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    suppressSearch = false;
                    searchOpening = false;
                    searchView.setQuery(searchFilter, true);
                }
            }, 1000);
        }
    }

    public void refreshContacts() {
        ContactPool.requestContactHeaders();
    }

    /**
     * The action_contact_list_search item is consumed with no action; search runs through the
     * action_search view. Import asks for confirmation first, and the answer comes back in
     * onActivityResult under requestCode.
     */
    Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch(menuItem.getItemId()) {
                case R.id.action_contact_list_search:
                    return true;
                case R.id.action_import_contacts:
                    DialogActivity.showOptionsDialog(getActivity(), ContactListFragment.this,
                            requestCode, getString(R.string.title_confirm),
                            getString(R.string.msg_import_contacts_warning),
                            null, getString(R.string.prompt_ok),
                            getString(R.string.prompt_cancel), false, false);
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Import runs only when the result is OK, the request code is this fragment's, and the
        // Selection extra is "Positive". Because of short-circuiting, the intent is read only
        // after the first two checks pass; every other result goes to super.
        if (resultCode != Activity.RESULT_OK || requestCode != ContactListFragment.requestCode || !"Positive".equals(intent.getStringExtra("Selection"))) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        } else
            importContacts();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The host must be an InboxPage and a ContactProfileListener; only the second cast is
        // rethrown with a message.
        inboxPage = (InboxPage) activity;

        try {
            profileListener = (ContactProfileListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShowContactProfileListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initialized = false;
    }
    /*
    Function is called when animation is called when switching pages
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation theAnimation;
        // nextAnim 0 means no transition resource, so the default is used. Otherwise the loaded
        // animation requests contact headers when it ends, so the list fills after the page switch
        // completes unless the fragment has been paused.
        if (nextAnim == 0) {
            theAnimation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            theAnimation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (theAnimation == null) {
                theAnimation = super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                theAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation arg0) {
                                if ( ! paused) {
                                    ContactPool.requestContactHeaders();
                                }
                            }

                            public void onAnimationRepeat(Animation arg0) {
                            }

                            public void onAnimationStart(Animation arg0) {
                            }
                        }
                );
            }
        }
        return theAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View v = inflater.inflate(R.layout.fragment_contact_list, null);

        listView = (ExpandableListView)v.findViewById(R.id.contact_list);
        // Single-choice mode is set only in dual pane, where the checked contact stays highlighted
        // next to its profile.
        if(InboxPage.isDualPane())
            listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        adapter = new ContactsAdapter(getActivity().getApplicationContext());

        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // -1 means the child has no flat row, and the tap is ignored.
                int flatPosition = adapter.getFlatPosition(groupPosition, childPosition);
                if (flatPosition != -1){
                    selectedPosition = adapter.getCid(groupPosition, childPosition);
                    expandableListView.setItemChecked(flatPosition, true);
                    // Set before the search view is collapsed, so onMenuItemActionCollapse sends
                    // no unfiltered search. It stays on until the user expands the search again.
                    suppressSearch = true;
                    // When searchView.isIconified() is false, the keyboard is hidden, the search
                    // view is iconified and collapsed, and the search item is hidden.
                    if (!searchView.isIconified()) {
                        ((InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                searchView.getWindowToken(), 0);
                        searchView.clearFocus();
                        searchView.setIconified(true);
                        MenuItemCompat.collapseActionView(searchMenuItem);
                        searchMenuItem.setVisible(false);
                    }
                    // The host activity opens the profile for the tapped contact id.
                    profileListener.showContactProfile(adapter.getCid(groupPosition, childPosition));
                }
                // Returning false leaves the click to the list's default handling.
                return false;
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                listView.setSelection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A new view starts at the scroll state saved by an earlier instance, if there is one.
        if(listView != null && savedListState != null){
            listView.onRestoreInstanceState(savedListState);
            listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);

        }
        return v;
    }
    @Override
    public void onPause(){
        super.onPause();
        paused=true;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);
        // Saves only when the list has rows, so an empty list does not overwrite a good earlier
        // state. The top offset is that of the first visible child, or 0 if none is attached.
        if(listView != null && listView.getCount() > 0 ) {
            savedListState = listView.onSaveInstanceState();
            savedFirstPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedTopOffset = (v == null) ? 0 : (v.getTop());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused=false;
        // The toolbar menu is rebuilt on every resume, and the receiver is registered here and
        // unregistered in onPause, so list updates arrive only while the fragment is resumed.
        setupSearchMenu();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.CONTACTS_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, filter);
        // A refresh is requested here only when a saved state exists; otherwise the list is filled
        // by the end of the enter animation.
        if(listView != null && savedListState != null){
            listView.onRestoreInstanceState(savedListState);
            listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
            refreshContacts();
        }

}

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs on each new view before onResume, so setupSearchMenu does not reopen the search
        // with a filter from before the view was rebuilt.
        searchFilter = "";
    }

    /**
     * Rebuilds the list from scratch on each broadcast. A fresh adapter is filled from the
     * ContactPool entries for the ids received, then set on the list. After that, all groups are
     * expanded and the previously tapped contact is checked again.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.branezo.inky_secure.CONTACTS_RECEIVED".equals(action)){
                adapter = new ContactsAdapter(context);

                ArrayList<Integer> cids = intent.getIntegerArrayListExtra("CIDs");
                for (Integer cid: cids) {
                    VCard c = ContactPool.getContact(cid);
                    // Ids with no contact in ContactPool are skipped.
                    if(c != null)
                       adapter.addToGroup(c.label, c.sortOrder);
                }

                listView.setAdapter(adapter);
                // The saved scroll state is reapplied after the new adapter is set, before the
                // groups are expanded: the saved state also holds the groups expanded then.
                if(listView != null && savedListState != null){
                    listView.onRestoreInstanceState(savedListState);
                    listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);

                }
                // Every group is expanded after each rebuild; a collapse by the user does not
                // survive a refresh.
                for (int i = 0; i < adapter.getGroupCount(); i++){
                    listView.expandGroup(i);
                }

                // Here -1 means nothing was tapped. A null result from getFlatPositionForCid
                // leaves no row checked.
                if (selectedPosition != null) {
                    Integer position = adapter.getFlatPositionForCid(selectedPosition);
                    if (position != null) {
                        listView.setItemChecked(position, true);
                    }
                }

            }
        }
    };

}
