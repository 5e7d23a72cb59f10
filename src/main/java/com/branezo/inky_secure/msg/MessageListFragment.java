/*
 * Shows one message list inside InboxPage: a saved mailbox, an account folder, or the draft or
 * outbox list. Rows come from a preallocated pool of ListItem rows, which refreshList fills from a
 * CoreView namespace and populateOutgoingList fills from MessagePool. Search text, search tokens,
 * a grouping basis and a sort criterion can override the mailbox or folder defaults; a null
 * override means the default applies, and sendSearchRequest or applyFilters push the result to the
 * core view. Row taps, swipes and the support ActionMode drive selection, which is kept in
 * selectedBasisMap for messages and selectedDraftIds for outgoing items, and the contextual
 * actions go to InkyInterfaceService or MessagePool. Local broadcasts bring view updates in and
 * send selections and change reports out, and state survives recreation through saveState and
 * restoreState.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.TipManager;
import com.branezo.inky_secure.TipType;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.core.ItemLayout;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.helper.TokenScrollView;
import com.branezo.inky_secure.settings.TagEditorListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * List of messages with pull-to-refresh and action bar customization
 */
public class MessageListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
        ActionMode.Callback, MessageActionListener2, SwipeListener {
    /**
     * Request codes for startActivityForResult and DialogActivity; onActivityResult matches
     * RESULT_OK results against them, so each must stay distinct from the other codes this
     * fragment handles.
     */
    private static int warnRequestCode = 5;
    private static int blockSenderRequestCode = 6;
    private static int folderRequestCode = 7;
    private static int quickReplyRequestCode = 8;
    private static int relevanceRequestCode = 9;
    /**
     * Public so another screen can return row actions under this code; onActivityResult then
     * expects a one-element GUIDs list and a MessageAction under Action.
     */
    public static int actionRequestCode = 10;
    public static boolean loggingEnabled;

    // Number of preallocated list rows
    static int messagePoolSize = 10500;

    /**
     * The sort and filter radio buttons are looked up in onCreateView only when filterViewType is
     * not NONE; otherwise they stay null.
     */
    AppCompatRadioButton relevanceRadio;
    /**
     * Set through setRefreshRequested; onResume clears it and sends one refreshing search request.
     */
    private boolean refreshRequested;
    AppCompatRadioButton timeRadio;
    AppCompatRadioButton senderRadio;
    AppCompatRadioButton subjectRadio;
    /**
     * Per-minute relative-time updater, created on each onResume of a message list; refreshHandler
     * posts it and onPause removes it.
     */
    Runnable refreshRunnable;
    private Handler refreshHandler;
    AppCompatRadioButton unreadRadio;
    AppCompatRadioButton readRadio;
    AppCompatRadioButton flaggedRadio;
    AppCompatRadioButton attachmentRadio;
    AppCompatRadioButton noneRadio;

    /**
     * Non-null while the contextual selection mode is open; setItemSelected, updateActionMenu and
     * the back handling test it, and pull-to-refresh is turned off while it is set.
     */
    private ActionMode actionMode;
    /**
     * Both listeners are the host activity, cast in onAttach.
     */
    private MessageActionListener messageActionListener;
    SearchCallback listActionListener;
    private View rootView;
    /**
     * Selected messages mapped to the row count of their list row. Each selected Message also has
     * isDraft set true, and scrollToSelection and the toggles read that field as the selected
     * flag. The values feed the archive warning counts.
     */
    private HashMap<Message, Integer> selectedBasisMap = new HashMap<>();
    /**
     * UUIDs of selected outgoing items; the OutgoingMessage's isPlain field carries the same
     * selected state for drawing and toggling.
     */
    private ArrayList<String> selectedDraftIds = new ArrayList<>();

    /**
     * Guids waiting to be archived; confirmArchive sets it and archivePendingMessages reads it,
     * either at once or after the warning dialog returns.
     */
    private ArrayList<Integer> pendingArchiveGuids = null;

    SwipeRefreshLayout refreshLayout;
    TextView emptyStatusText;
    TextView emptyLabel;
    /**
     * One tip queue per list type; onCreate attaches the one that matches draftList or outboxList,
     * and onResume and onPause start and stop only that one.
     */
    private TipManager inboxActions = new TipManager();
    private TipManager draftActions = new TipManager();
    private TipManager outboxActions = new TipManager();
    private View searchBar;
    /**
     * True while the search box holds text; applySearchText sets it, clearSearch clears it, and
     * saveState stores it as ActiveSearch.
     */
    boolean searchActive;
    private SearchTokenCompletionView searchTokenView;
    private AutoCompleteTextView searchInput;

    View filterButton;
    private View clearSearchButton;
    private String searchText;
    PopupWindow overflowPopup;
    PopupWindow sortPopup;
    PopupWindow actionPopup;
    PopupWindow accountListPopup;
    /**
     * Tokens shown in tokenScrollView; saveSearchTokens builds the ExpressionFields it sends to
     * the core view from this list, not from the view.
     */
    ArrayList<SerializableAccount> tokenItems = new ArrayList<>();

    /**
     * Starts as the conversation key; applyCoreSort replaces it with the view's basis key whenever
     * the criterion is relevance or time.
     */
    String conversationSort = "$conversation";

    /**
     * Set for saved mailboxes. When it is null, accountUuid plus folderUuid name an account folder
     * instead. Most filter methods branch on these two cases and do nothing extra when neither
     * holds.
     */
    Mailbox mailbox;
    public String accountUuid;
    public String folderUuid;
    private View filterContainer;
    /**
     * Key for CoreView.forNamespace; the request paths look the view up by this value on each
     * call, so setNamespace or saved state must set it before they run.
     */
    String coreNamespace;

    ArrayAdapter<String> tagAdapter;
    TokenScrollView tokenScrollView;

    /**
     * These flags pick the outgoing-list paths: rows come from MessagePool instead of a core view,
     * selection goes by UUID, swiping is locked and refresh does not ask the server for mail.
     */
    public boolean draftList = false;
    public boolean outboxList = false;

    SwipableListView listView;

    /**
     * User overrides of the mailbox or folder defaults; null means the default applies, which
     * hasModifications and updateFilterVisibility rely on.
     */
    String groupingBasis;
    String sortCriteria;

    /// Active filter type
    SearchScope filterViewType = SearchScope.NONE;

    /**
     * Set by clearList and cleared in onDestroy.
     */
    boolean active;

    /**
     * Set by restoreState when the saved state had a selection mode open; onResume reopens the
     * mode for message lists and then clears the flag.
     */
    private boolean multiSelectPending;
    /**
     * True before the first onResume and after each onPause. While it is set, the minute timer
     * stops posting itself and onScrollStateChanged leaves adapter selection alone.
     */
    boolean listIdle = true;
    /**
     * Last horizontal offset from swipe progress. Only its sign matters: handleSwipeDelta compares
     * signs to detect a change of direction.
     */
    private float lastSwipeOffset;
    String lastFilter = "";
    /**
     * True when onCreate received saved state. It lets the next sendViewUpdateRequest go out even
     * if the core view is not ready, and is then reset.
     */
    private boolean restoredState;
    /**
     * The stored setting, applied again to refreshLayout when selection mode ends, since opening
     * the mode turns pull-to-refresh off.
     */
    private boolean pullToRefreshEnabled;

    /**
     * Modified search tokens; null means the mailbox tokens or the folder token apply. While it is
     * non-null, loadSearchTokens does not load the defaults.
     */
    ArrayList<ExpressionField> searchTokens;
    int tokenLimit;

    /**
     * Rows shared by both fill methods. onCreate creates all messagePoolSize entries once, and the
     * adapter shows only the first setCount of them, so each refill overwrites rows in place.
     */
    ListItem[] itemPool = new ListItem[messagePoolSize];
    MessageHeaderAdapter messageAdapter;

    // Message timer info by guid
    HashMap<Integer, Integer> readingTimers = new HashMap<>(messagePoolSize);

    /**
     * The host activity, set in onAttach and used as the context for services, toasts and
     * broadcasts.
     */
    InboxPage inboxPage;

    /**
     * Registered in onResume and unregistered in onPause, so a paused list does not rebuild its
     * rows.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Outgoing lists are rebuilt from MessagePool; message lists from their core view.
            refreshList();
        }
    };

    /**
     * saveMailbox(false) writes the overrides into the current mailbox, clears them and sends a
     * full mailbox update.
     */
    private BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user chose to keep the list changes when leaving the list
            saveMailbox(false);
        }
    };

    /**
     * Dismisses whichever of the four popups exist. Each can be null, because the sort, action and
     * account popups are built only when filterViewType is not NONE.
     */
    View.OnClickListener popupDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (overflowPopup != null)
                overflowPopup.dismiss();
            if (sortPopup != null)
                sortPopup.dismiss();
            if (actionPopup != null)
                actionPopup.dismiss();
            if (accountListPopup != null)
                accountListPopup.dismiss();
        }
    };

    /**
     * Returns the guids of the selected messages in HashMap iteration order, not list order, so
     * get(0) on a multi-selection need not be the top row. A new list is built on each call, so
     * callers can keep it after the selection is cleared.
     */
    private ArrayList<Integer> selectedGuids() {
        Set<Message> msgSet = selectedBasisMap.keySet();
        ArrayList<Integer> guids = new ArrayList<>(selectedBasisMap.size());

        for(Message m : msgSet)
            guids.add(m.messageId);

        return guids;
    }

    /**
     * Refresh visible rows in case relative times have updated
     */
    final void refreshVisibleRows() {
        ListView listView = getListView();

        int startIndex = listView.getFirstVisiblePosition();
        int endIndex = listView.getLastVisiblePosition();
        boolean refreshNeeded = false;

        // Only on-screen positions are checked. The count check guards against positions past the
        // adapter, and headers, dividers and messages gone from the pool are skipped.
        for (int index = startIndex; index <= endIndex; index++) {
            if(index < messageAdapter.getCount()) {
                ListItem item = messageAdapter.getItem(index);

                if(item.isHeader || item.isDivider)
                    continue;

                if(MessagePool.hasMessage(item.messageId))
                    refreshNeeded = refreshNeeded ||
                            MessagePool.getMessage(item.messageId).refreshRelativeTime();
            }
        }

        // One notify redraws every row, and it runs only when some message reported that its
        // relative time text changed.
        if(refreshNeeded)
            messageAdapter.notifyDataSetChanged();
    }

    /// Send view update request iff necessary
    private void sendViewUpdateRequest() {
        // Without a namespace there is no view to update.
        if (coreNamespace == null)
            return;

        // The readiness check is skipped once after recreation, because restoredState stays true
        // only until the first request goes out.
        if (!CoreView.forNamespace(coreNamespace).isReady())
            if (restoredState == false)
                return;

        // VIEW_UPDATE_REQUEST is one of the actions syncReceiver listens for, so a registered list
        // rebuilds its own rows when this goes out.
        Intent broadcastIntent = new Intent("com.branezo.inky_secure.VIEW_UPDATE_REQUEST");
        broadcastIntent.putExtra("Namespace", coreNamespace);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .sendBroadcast(broadcastIntent);

        restoredState = false;
    }

    /**
     * Show the modified search tokens in the token view
     */
    private void refreshSearchTokens() {
        // Only modified tokens are drawn here; with searchTokens null, the defaults come from
        // loadSearchTokens instead.
        if (searchTokens == null || tokenScrollView == null)
            return;

        // Clearing first keeps repeated calls from appending the same tokens again.
        tokenScrollView.clearTokens();

        for (ExpressionField t : searchTokens)
            tokenScrollView.addToken(t.expression);

        // The placeholder label shows when the modified token list is empty; tapping it opens the
        // token editor.
        if (emptyLabel != null)
            if (searchTokens.size() == 0)
                emptyLabel.setVisibility(View.VISIBLE);
            else
                emptyLabel.setVisibility(View.INVISIBLE);
    }

    /// Load search tokens into the search area
    final void loadSearchTokens() {
        // Modified tokens take priority: while searchTokens is set, refreshSearchTokens draws them
        // and the defaults are not loaded.
        if (searchTokens != null)
            return;

        if (mailbox != null) {
            if (tokenItems != null && tokenScrollView != null) {
                // Clearing keeps tokenItems in step with the loaded tokens. tokenScrollView itself
                // is not cleared here, so callers such as resetFilters clear it first.
                tokenItems.clear();

                for (ExpressionField token : mailbox.searchTokens) {
                    SerializableAccount sa = new SerializableAccount(new CountedText(token.expression));
                    tokenItems.add(sa);

                    tokenScrollView.addToken(token.expression);
                }
            }
        } else if ((accountUuid != null) && (folderUuid != null)) {
            // This search needs to be performed on a folder token
            FolderManager fm = UserProfile.getAccounts().get(accountUuid);
            if (fm != null && fm.folders.containsKey(folderUuid)) {
                // Got a valid source folder
                FolderItem fi = fm.getFolder(folderUuid);

                // For a known folder the single default token is in:<account label>:<folder name>;
                // an account labeled Work and a folder named Reports give in:Work:Reports.
                if (fi != null && tokenItems != null && tokenScrollView != null) {
                    tokenItems.clear();

                    // Create the appropriate search token
                    String token = "in:" + fm.label + ":" + fi.name;
                    SerializableAccount sa = new SerializableAccount(new CountedText(token));
                    tokenItems.add(sa);

                    tokenScrollView.addToken(token);
                }
            }
        }
        // The placeholder shows only when tokenItems ended up empty.
        if (tokenItems != null && emptyLabel != null)
           if (tokenItems.size() == 0)
               emptyLabel.setVisibility(View.VISIBLE);
           else
               emptyLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while a search is active, so the bar cannot be hidden with text in it.
     * Otherwise it flips the bar and shows or hides the soft keyboard with it. It needs searchBar,
     * which onCreateView sets only when filterViewType is not NONE.
     */
    final void toggleSearchKeyboard() {
        if (searchActive)
            return;

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } else {
            searchBar.setVisibility(View.VISIBLE);
            // Focus moves to the input first, so the keyboard is requested for the focused field.
            searchInput.requestFocusFromTouch();
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Clear the search text
    final void clearSearch() {
        // Clearing the text fires the text watcher, which already applies an empty search. The
        // explicit call and the flag reset also cover lists that have no watcher.
        searchInput.getText().clear();
        applySearchFilter("");
        clearSearchButton.setVisibility(View.GONE);
        searchActive = false;
    }

    // Show the query in the search bar; its text change applies the search
    final void setQuery(String query) {
        searchBar.setVisibility(View.VISIBLE);
        searchInput.setText(query);
    }

    // Report the current filter state to the inbox page
    private void updateFilterVisibility() {
        // The overlay flag matches hasModifications. The second argument is true only for account
        // folders, the same test isFolderView uses.
        boolean filterActive =
                groupingBasis != null || searchTokens != null || sortCriteria != null;

        InboxPage.showOverlay(filterActive,
                mailbox == null && folderUuid != null);
    }

    private void applySearchText(Editable editable) {
        searchActive = editable.length() > 0;
        clearSearchButton.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        // Emptying the box hides the button and sends an empty search to the core view.
        if (searchActive)
            applySearchFilter(editable.toString());
        else
            applySearchFilter("");
    }

    /**
     * Any other criterion leaves conversationSort as it was.
     */
    private void applyCoreSort(CoreView view) {
        String basis = view.getBasisKey();
        String criterion = view.getCriterionKey();

        if("relevance".equals(criterion) || "time".equals(criterion))
            conversationSort = basis;
    }

    /**
     * Toggles one row: drafts through isPlain and selectedDraftIds, messages through isDraft and
     * selectedBasisMap, with the row count as the value. Emptying either store ends the selection
     * mode, so actionMode must be open when this runs; onSwipeOffset and canDismiss make sure of
     * that.
     */
    private void setItemSelected(ListItem item, Message message, boolean selected) {
        if (item.draft != null) {
            item.draft.isPlain = selected; // Selected state
            if (selected) {
                // The contains check keeps each UUID in the list once.
                if (!selectedDraftIds.contains(item.draft.getUuid()))
                    selectedDraftIds.add(item.draft.getUuid());
            } else {
                if (selectedDraftIds.contains(item.draft.getUuid())) {
                    selectedDraftIds.remove(item.draft.getUuid());
                }
            }

            if (selectedDraftIds.size() == 0) {
                actionMode.finish();
                actionMode = null;
            }
        } else {
            message.isDraft = selected;
            if (selected)
                selectedBasisMap.put(message, item.count);
            else
                selectedBasisMap.remove(message);
            if (selectedBasisMap.size() == 0) {
                actionMode.finish();
                actionMode = null;
            }

            // Only message selections refresh the read and flag items; once the mode has ended,
            // updateActionMenu returns at once.
            updateActionMenu();
        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * The account comes from the first guid, so the list must be non-empty and that message still
     * in the pool. The guids travel with the request and come back in the result, where
     * MessagePool.moveItems uses them.
     */
    private void startFolderMove(ArrayList<Integer> guids) {
        Intent intent = new Intent(getActivity(), FolderSelectionPage.class);
        intent.putExtra("AllowEdit", false);
        intent.putExtra("AccountUUID", MessagePool.getMessage(guids.get(0)).origin.accountUuid);
        intent.putExtra("DisplayedBasis", CoreView.forNamespace(coreNamespace).getDisplayedBasisKey());
        intent.putExtra("GUIDs", guids);
        startActivityForResult(intent, folderRequestCode);
    }

    /**
     * Stores the guids first, so the direct path and the dialog result archive the same list.
     * totalCount is the sum of the row counts, and valid is the number of rows that stand for more
     * than one message.
     */
    private void confirmArchive(ArrayList<Integer> guids, int totalCount, int valid) {
        pendingArchiveGuids = guids;

        if (UserProfile.shouldShowArchiveTip()) {
            // With the tip on, a total below one is logged and the method returns with no archive
            // and no dialog, while pendingArchiveGuids still holds the list.
            if (totalCount < 1) {
                Log.e("warnArchiveMessages", "received less than 1 total message count for guids sz: "
                        + guids.size());
                return;
            }

            String message;

            // Example: two rows with valid 2 and total 5 reach guids.size() == valid and use stmt4
            // with 5 and 2; three rows with valid 0 use stmt3 with 3; a total of exactly 1 uses
            // the single-message text.
            if (totalCount == 1)
                message = getString(R.string.str_warn_archive_msg);
            else if (valid == 0)
                message =
                        getString(R.string.str_warn_archive_multi_msg_stmt3, guids.size());
            else if (guids.size() == 1 && valid == 1)
                message =
                        getString(R.string.str_warn_archive_multi_msg_stmt1, totalCount);
            else if (guids.size() == valid)
                message =
                        getString(R.string.str_warn_archive_multi_msg_stmt4, totalCount, valid);
            else if (guids.size() > valid)
                message =
                        getString(R.string.str_warn_archive_multi_msg_stmt2, totalCount, valid);
            else
                message = getString(R.string.str_warn_archive_multi_msg_stmt3, totalCount);

            // The dialog result comes back to onActivityResult under warnRequestCode. A positive
            // answer archives, and a ticked box turns the tip off.
            DialogActivity.showOptionsDialog(getActivity(), this,
                    warnRequestCode, getString(R.string.str_warn_action_title), message, "",
                    getString(R.string.str_warn_archive_btn),
                    getString(R.string.str_action_cancel), true, false);
        } else
            archivePendingMessages();
    }

    /**
     * Example: after progress at -12, a progress of 5 changes the sign and shows the right-swipe
     * icons, and further positive offsets leave them as they are. An offset of exactly 0 also
     * counts as a change and selects the left-swipe set.
     */
    private void handleSwipeDelta(View target, float xPos) {
        if (Math.signum(xPos) != Math.signum(lastSwipeOffset))
            // Switch the action icons when the swipe direction changes
            setSwipeState(target, xPos > 0);

        lastSwipeOffset = xPos;
    }

    /**
     * Set the swipe state
     * @param target Swiped view
     * @param state Whether the swipe moves to the right
     */
    private void setSwipeState(View target, boolean state) {
        // The two groups exclude each other: a right swipe shows block, spam and folder, and any
        // other swipe shows delete, read and flag. INVISIBLE, not GONE, keeps each group's layout
        // space.
        target.findViewById(R.id.ll_swipe_delete).setVisibility(state ? View.INVISIBLE :
                View.VISIBLE);
        target.findViewById(R.id.ll_swipe_read).setVisibility(state ? View.INVISIBLE :
                View.VISIBLE);
        target.findViewById(R.id.ll_swipe_flag).setVisibility(state ? View.INVISIBLE :
                View.VISIBLE);

        target.findViewById(R.id.ll_swipe_block).setVisibility(state ? View.VISIBLE :
                View.INVISIBLE);
        target.findViewById(R.id.ll_swipe_spam).setVisibility(state ? View.VISIBLE :
                View.INVISIBLE);
        target.findViewById(R.id.ll_swipe_folder).setVisibility(state ? View.VISIBLE :
                View.INVISIBLE);
    }

    /**
     * Deselects each message and reports it to the host as swiped before any delete is sent; guids
     * missing from the pool are dropped. Messages pinned for offline go in a separate request
     * against the $mid basis, and the rest go against the view's displayed basis.
     */
    private void deleteMessages(ArrayList<Integer> messages) {
        Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.DELETE_MESSAGE);

        // Branch on type of list - normal lists vs offline saved
        ArrayList<Integer> saved = new ArrayList<>();
        ArrayList<Integer> basis = new ArrayList<>();

        for (int id : messages) {
            Message message = MessagePool.getMessage(id);

            if (message != null) {
                message.isDraft = false;
                messageActionListener.onItemSwiped(id);

                if (message.isPinnedForOffline())
                    saved.add(id);
                else
                    basis.add(id);
            }
        }

        // Delete the saved ids first
        if (saved.size() > 0) {
            intent.putExtra("DisplayedBasis", "$mid");
            intent.putIntegerArrayListExtra("GUIDs", saved);

            getActivity().startService(intent);
        }

        // Delete remaining messages in primary list
        if (basis.size() > 0) {
            intent.putExtra("DisplayedBasis",
                    CoreView.forNamespace(coreNamespace).getDisplayedBasisKey());
            intent.putIntegerArrayListExtra("GUIDs", basis);

            getActivity().startService(intent);
        }
    }

    /**
     * Null becomes an empty string, so the stored text and the view both get a string. Returns
     * false only when the namespace has no core view, after logging.
     */
    private boolean applySearchFilter(String searchText) {
        boolean status = true;

        if (searchText == null)
            searchText = "";

        this.searchText = searchText;
        CoreView view = CoreView.forNamespace(coreNamespace);

        // Apply search to current view
        if (view != null) {
            view.setUserSearchText(searchText);
            view.sendViewRequest(false, true, false);
        } else {
            Log.e("MessageListFragment::applySearchFilter", "No valid core view");
            status = false;
        }

        return status;
    }

    /**
     * Respond to a listview item being clicked
     * @param row Row item clicked in list
     * @param rank Rank of clicked item
     */
    private void onRowClicked(View row, int rank) {
        // -1 stays as the value sent when the list is not the bundle namespace, because the index
        // loop below does not run there.
        int messageIndex = -1;

        // Any earlier selection is cleared first, so afterwards at most the clicked row is
        // selected.
        clearSelection();

        // A tap on a row ends typing in the search box, so the keyboard is hidden.
        if (searchInput != null && searchInput.hasFocus()) {
            // Done with search, hide keyboard
            InputMethodManager imm =
                    (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

        ListItem item = messageAdapter.getItem(rank);

        if (item == null) {
            Log.e("MessageListFragment::handleListItemClick",
                    "Unable to pull row data for item: " + rank);
            return;
        }

        // If two panes is available, signal the row is being selected
        if (InboxPage.isDualPane() && !item.isHeader) {
            // In two-pane layouts the clicked row is marked selected, so it stays highlighted
            // beside the opened item; header rows are never selected.
            if (item.draft == null) {
                Message message = MessagePool.getMessage(item.messageId);
                if (message != null) {
                    selectedBasisMap.put(message, item.count);
                    message.isDraft = true;
                }
            } else {
                if (!selectedDraftIds.contains(item.draft.getUuid()))
                    selectedDraftIds.add(item.draft.getUuid());
                item.draft.isPlain = true;

                updateActionMenu();
            }
        }

        messageAdapter.notifyDataSetChanged();
        // A row that counts more than one message is sent with IsBasis true.
        boolean isBasis = item.count > 1;

        // Pass info from clicked row along view intent
        Intent intent = new Intent(InboxPage.messageSelectedAction);
        // Handle the draft case - drafts and basis are mutually exclusive
        if (item.draft != null) {
            // IsOutboxMsg carries showCount, which populateOutgoingList sets to outboxList.
            intent.putExtra("DraftUUID", item.draft.getUuid());
            intent.putExtra("IsOutboxMsg", item.showCount);
        } else {
            intent.putExtra("GUID", item.messageId);
            intent.putExtra("IsBasis", isBasis);

            // Pass the full guid list for swipe behavior
            ArrayList<Integer> conversationGuids = new ArrayList<>();
            int basisCount = 0;

            // Only the bundle namespace sends its message guids; other lists send an empty list,
            // BasisCount 0 and MessageIndex -1.
            if (CoreView.bundleNamespace.equals(coreNamespace)) {
                for (int index = 0; index < messageAdapter.getCount(); index++) {
                    // Headers can't be selected so skip them
                    ListItem current = messageAdapter.getItem(index);
                    if (current.isHeader || current.isDivider)
                        continue;

                    // Skip messages no longer in the pool
                    Message message = MessagePool.getMessage(current.messageId);
                    if (message == null)
                        continue;

                    // basisCount counts message rows, and messageIndex counts those up to the
                    // clicked rank starting from -1, so it ends as the clicked message's
                    // zero-based index among them. Example: a header at 0 and messages at 1 and 2,
                    // with rank 2 clicked, give messageIndex 1 and basisCount 2.
                    basisCount++;

                    // Index of the clicked item among the messages
                    if (index <= rank)
                        messageIndex++;

                    conversationGuids.add(message.messageId);
                }
            }

            intent.putExtra("MessageIndex", messageIndex);
            intent.putExtra("BasisCount", basisCount);
            intent.putExtra("ConversationGuids", conversationGuids);

            // Clear selection for new view display
            if (isBasis || !InboxPage.isDualPane()) {
                // In two-pane layouts a single message keeps the selection set above; a group, or
                // any row in a single-pane layout, leaves nothing selected.
                clearSelection();
            }
        }

        // The selection goes out only as a local broadcast; this list opens nothing itself.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Set the active sort criteria for this list
     * @param criteria New sort key
     */
    private void setSortCriteria(String criteria) {
        // Filter by user selection
        if (criteria != null && !criteria.equals(sortCriteria))
            sortCriteria = criteria;

        // Enable sort criteria to override mailbox default
        if (mailbox != null) {
            // Need to clear the sort key if we return to the default - otherwise
            // it looks like the user selected that one
            if (mailbox.criterion != null && mailbox.criterion.equals(criteria))
                sortCriteria = null;
        } else if(accountUuid != null && folderUuid != null) {
            // Get base folder information
            FolderManager fm = UserProfile.getAccounts().get(accountUuid);
            // As in the mailbox branch, where picking the mailbox's own criterion, for example
            // time, first stores time and then clears it back to null, a folder override equal to
            // fi.sourceUuid is cleared so that no override shows.
            if (fm != null && fm.folders.containsKey(folderUuid)) {
                // Got a valid source folder
                FolderItem fi = fm.getFolder(folderUuid);

                if (fi != null && (fi.sourceUuid != null) && (fi.sourceUuid.equals(sortCriteria)))
                    sortCriteria = null;
            }
        }

        // Only the stored override changes here; nothing reaches the core view until applyFilters
        // or sendSearchRequest runs. sortPopup must exist, so this is reached from the sort
        // popup's radio buttons.
        sortPopup.dismiss();
        updateFilterVisibility();
    }

    /**
     * Report selected messages as spam
     * @param guids Selected messages
     */
    private void reportSpam(ArrayList<Integer> guids) {
        // Report as spam and move out of view
        Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
        // The spam request goes to the service first, then the host gets onItemSelected for each
        // guid.
        intent.putExtra("CoreRequestType", ServiceRequest.MARK_MESSAGES_AS_SPAM);
        intent.putExtra("GUIDs", guids);
        getActivity().startService(intent);

        for (int messageId : guids)
            messageActionListener.onItemSelected(messageId);
    }

    /**
     * Set the grouping basis being used for this list
     * @param basis Grouping basis
     */
    private void setGroupingBasis(String basis) {
        // Filter by user selection
        if (basis != null && !basis.equals(groupingBasis))
            groupingBasis = basis;

        // Enable grouping basis to override mailbox default
        if (mailbox != null) {
            // Need to clear the basis if we return to the default - otherwise
            // it looks like the user selected that one
            if (mailbox.basis != null && mailbox.basis.equals(basis))
                groupingBasis = null;
        } else if(accountUuid != null && folderUuid != null) {
            // Get base folder information
            FolderManager fm = UserProfile.getAccounts().get(accountUuid);
            if (fm != null && fm.folders.containsKey(folderUuid)) {
                // Got a valid source folder
                FolderItem fi = fm.getFolder(folderUuid);

                if (fi != null && fi.parentUuid != null && fi.parentUuid.equals(groupingBasis))
                    groupingBasis = null;
            }
        }

        sortPopup.dismiss();
        updateFilterVisibility();
    }

    /**
     * Add token to the corresponding search view
     * @param token Token text
     */
    void addSearchToken(String token) {
        if(token == null) {
            Log.e("addTokenToSearchView", "NULL token");
            return;
        }

        boolean alreadyExists = false;

        // Tokens are compared by exact text, so adding one again does nothing and sends no
        // request.
        for(SerializableAccount sa : tokenItems)
            if(token.equals(sa.getAccount().text)) {
                alreadyExists = true;
                break;
            }

        // A new token hides the placeholder and is drawn, and saveSearchTokens pushes the whole
        // token list to the core view.
        if(!alreadyExists) {
            SerializableAccount sa = new SerializableAccount(new CountedText(token));
            tokenItems.add(sa);
            emptyLabel.setVisibility(View.INVISIBLE);

            tokenScrollView.addToken(token);
            saveSearchTokens();
        }
    }

    /**
     * Skipped when the message has left the pool. The picker gets the current relevance as a float
     * and the guid, which come back with the relevanceRequestCode result.
     */
    private void startRelevanceSelection(int guid) {
        Message message = MessagePool.getMessage(guid);
        if (message == null)
            return;

        float val = (float) message.relevance;

        Intent intent = new Intent(getActivity(), RelevanceSelection.class);
        intent.putExtra("Relevance", val);
        intent.putExtra("GUID", guid);
        startActivityForResult(intent, relevanceRequestCode);
    }

    /**
     * Set filter modification enabled state
     * @param enabled Whether UI should be enabled
     */
    private void setFilterEnabled(boolean enabled) {
        // Only the four sort radios change; the unread, read, flagged, attachment and none radios
        // keep their state.
        relevanceRadio.setEnabled(enabled);
        timeRadio.setEnabled(enabled);
        senderRadio.setEnabled(enabled);
        subjectRadio.setEnabled(enabled);
    }

    /**
     * The result, under quickReplyRequestCode, carries the guid and the reply text, which
     * onActivityResult sends to the service.
     */
    private void startQuickReply(int messageId) {
        Intent intent = new Intent(getActivity(), QuickReplyPage.class);
        intent.putExtra("GUID", messageId);
        startActivityForResult(intent, quickReplyRequestCode);
    }

    /**
     * Need to ensure that the actions do the right thing based on selection state
     */
    private void updateActionMenu() {
        // With no message selection or no open mode there is nothing to adjust, so draft-only
        // selections never reach the code below.
        if (selectedBasisMap == null || selectedBasisMap.size() == 0 || actionMode == null)
            return;

        // Only mark as read or unread if all selected messages are in the same state
        if (selectedBasisMap.size() != 1) {
            // The first entry sets the reference read and flag state, and every later entry is
            // compared against it. Example: three messages that are unread, read and unread clear
            // isUnreadMatch and leave isFlaggedMatch as it is.
            boolean isUnreadMatch = true;
            boolean isFlaggedMatch = true;
            boolean testUnreadValue = false;
            boolean testFlagValue = false;
            boolean testInit = true;

            for (Map.Entry<Message, Integer> item : selectedBasisMap.entrySet()) {
                if (testInit) {
                    testUnreadValue = item.getKey().isUnread();
                    testFlagValue = item.getKey().isFlagged();

                    testInit = false;
                } else {
                    if (testUnreadValue != item.getKey().isUnread())
                        isUnreadMatch = false;

                    if (testFlagValue != item.getKey().isFlagged())
                        isFlaggedMatch = false;

                    // No point going any further
                    if (!isUnreadMatch && !isFlaggedMatch)
                        break;
                }
            }

            // A shared read state shows action_mark_as_read titled with what it does; a mixed
            // one shows action_mark_as_unread instead. The flag items below follow the same rule.
            actionMode.getMenu().findItem(R.id.action_mark_as_unread).setVisible(!isUnreadMatch);
            actionMode.getMenu().findItem(R.id.action_mark_as_read).setVisible(isUnreadMatch);
            actionMode.getMenu().findItem(R.id.action_mark_as_read).
                    setTitle(testUnreadValue ? R.string.str_action_mark_as_read :
                            R.string.str_action_mark_as_unread);

            actionMode.getMenu().findItem(R.id.action_flag_message).
                    setVisible(isFlaggedMatch ? false : true);
            actionMode.getMenu().findItem(R.id.action_remove_flag).setVisible(isFlaggedMatch);
            actionMode.getMenu().findItem(R.id.action_remove_flag).
                    setTitle(testFlagValue ? R.string.str_action_unflag :
                            R.string.str_action_flag);

            // Multi-selections use the promote title on the relevance menu and hide both
            // single-message items.
            actionMode.getMenu().findItem(R.id.action_relevance_menu).
                    setTitle(R.string.str_relevance_promote_action);

            actionMode.getMenu().findItem(R.id.action_mark_single_as_read).
                    setVisible(false);
            actionMode.getMenu().findItem(R.id.action_flag_single_message).
                    setVisible(false);

            // Only one of each can be selected at a time
            if (!isUnreadMatch) {
                // Mixed read states tint both seen icons with the disabled text color; mutate
                // gives each icon its own drawable state, so the tint does not reach other users
                // of the same drawable.
                MenuItem item = actionMode.getMenu().findItem(R.id.action_mark_as_seen);
                Drawable icon = item.getIcon();
                icon.mutate().setColorFilter(ContextCompat.getColor(inboxPage,
                                R.color.abs__primary_text_disable_only_holo_dark),
                        PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);

                item = actionMode.getMenu().findItem(R.id.action_mark_as_unseen);
                icon = item.getIcon();
                icon.mutate().setColorFilter(ContextCompat.getColor(inboxPage,
                                R.color.abs__primary_text_disable_only_holo_dark),
                        PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }

            // Mixed flag states tint the flag and unflag icons in the same way.
            if (!isFlaggedMatch) {
                MenuItem item = actionMode.getMenu().findItem(R.id.action_flag_selection);
                Drawable icon = item.getIcon();
                icon.mutate().setColorFilter(ContextCompat.getColor(inboxPage,
                                R.color.abs__primary_text_disable_only_holo_dark),
                        PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);

                item = actionMode.getMenu().findItem(R.id.action_unflag_selection);
                icon = item.getIcon();
                icon.mutate().setColorFilter(ContextCompat.getColor(inboxPage,
                                R.color.abs__primary_text_disable_only_holo_dark),
                        PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        } else {
            actionMode.getMenu().findItem(R.id.action_relevance_menu).
                    setTitle(R.string.str_relevance_action);

            // With one message selected, the single items are shown and titled by its state: an
            // unread message gets the single mark-as-read title, and a flagged one the single
            // unflag title.
            Message message = selectedBasisMap.keySet().iterator().next();

            MenuItem item = actionMode.getMenu().findItem(R.id.action_mark_single_as_read);
            item.setVisible(true);
            item.setTitle(message.isUnread() ? R.string.str_action_mark_single_as_read :
                    R.string.str_action_mark_single_as_unread);

            item = actionMode.getMenu().findItem(R.id.action_flag_single_message);
            item.setVisible(true);
            item.setTitle(message.isFlagged() ? R.string.str_action_unflag_single :
                    R.string.str_action_flag_single);

            // The multi-selection read and flag items are hidden in this case.
            actionMode.getMenu().findItem(R.id.action_mark_as_unread).setVisible(false);
            actionMode.getMenu().findItem(R.id.action_flag_message).setVisible(false);

            actionMode.getMenu().findItem(R.id.action_mark_as_read).setVisible(false);
            actionMode.getMenu().findItem(R.id.action_remove_flag).setVisible(false);
        }
    }

    /**
     * Apply grouping and sort parameters to the core view
     */
    final void applyFilters() {
        // Overrides take priority over the mailbox or folder defaults. With neither a mailbox nor
        // a known folder, both keys stay null.
        String basis = null;
        String criterion = null;
        CoreView coreView = CoreView.forNamespace(coreNamespace);

        // Apply initial sort criteria
        if (mailbox != null) {
            basis = groupingBasis != null ? groupingBasis : mailbox.basis;
            criterion = sortCriteria != null ? sortCriteria : mailbox.criterion;
        } else if(accountUuid != null && folderUuid != null) {
            // Get base folder information
            FolderManager fm = UserProfile.getAccounts().get(accountUuid);

            if (fm != null && fm.folders.containsKey(folderUuid)) {
                // Got a valid source folder
                FolderItem fi = fm.getFolder(folderUuid);

                basis = groupingBasis != null ? groupingBasis :
                        (fi != null ? fi.parentUuid : null);
                criterion = sortCriteria != null ? sortCriteria :
                        (fi != null ? fi.sourceUuid : null);
            }
        }

        // Null keys are not written, so the core view keeps its current basis or criterion.
        if (basis != null)
            coreView.setBasisKey(basis);

        if (criterion != null)
            coreView.setCriterionKey(criterion);

        // applyCoreSort reads the keys just written, so it has to come after them.
        applyCoreSort(coreView);
        coreView.sendViewRequest(false, true, false);
    }

    /// Save search tokens to core
    final void saveSearchTokens() {
        CoreView coreView = CoreView.forNamespace(coreNamespace);

        // Rebuilds ExpressionFields from tokenItems. The core view's setSearchTokens reports
        // whether they differ, and only then do they become the modified searchTokens; the view
        // request goes out in both cases.
        ArrayList<ExpressionField> fields = new ArrayList<>();
        for(SerializableAccount sa : tokenItems)
            fields.add(new ExpressionField(sa.getAccount().text));

        // If token group has changed, request updated view
        if (coreView.setSearchTokens(fields))
            searchTokens = fields;

        updateFilterVisibility();
        coreView.sendViewRequest(false, true, false);
    }

    /**
     * Empties the primary toolbar menu, which onResume calls on each resume; a null menu is left
     * alone.
     */
    private void clearMenu() {
        Menu menu = InboxPage.getPrimaryToolbar().getMenu();
        if (menu != null)
            menu.clear();
    }

    /**
     * Reached only after confirmArchive has set pendingArchiveGuids. The host hears the result
     * with its success flag, and an empty list is not reported.
     */
    private void archivePendingMessages() {
        boolean successful = MessagePool.archiveMessages(getActivity(), pendingArchiveGuids,
                CoreView.forNamespace(coreNamespace).getDisplayedBasisKey());

        if (pendingArchiveGuids.size() != 0)
            messageActionListener.onSelectionConfirmed(pendingArchiveGuids, successful);
    }

    /**
     * This swipe action only closes the open row.
     */
    @Override
    public void onFlagClicked(int position) {
        listView.closeOpenItem();
    }

    /**
     * This swipe action deletes the one message through deleteMessages, which also reports the
     * swipe to the host, then closes the row.
     */
    @Override
    public void onCollapseClicked(int guid, int count) {
        ArrayList<Integer> guidList = new ArrayList<>(1);
        guidList.add(guid);

        deleteMessages(guidList);
        listView.closeOpenItem();
    }

    /**
     * Row count of the list row showing the given guid, or 1 when no row shows it.
     */
    private int rowCount(int guid) {
        // Linear scan over the current rows; drafts, headers and dividers never match.
        for (int index = 0; index < messageAdapter.getCount(); index++) {
            ListItem item = messageAdapter.getItem(index);
            if (!item.isHeader && !item.isDivider && item.draft == null && item.messageId == guid)
                return item.count;
        }
        // 1 is the fallback when no row shows the message.
        return 1;
    }

    /**
     * Replaces any selection with one item: a UUID selects an outgoing item through the
     * MessagePool index, and otherwise the guid selects a message with its row count. The list
     * redraws whether or not a selection mode is open.
     */
    public void selectMessage(int guid, String uuid) {
        clearSelection();

        if (uuid != null) {
            if (!selectedDraftIds.contains(uuid))
                selectedDraftIds.add(uuid);
            // The flag passed to getIndex is false for the outbox list and true otherwise;
            // action_delete_draft also reads getIndex(true).
            OutgoingMessage msg = MessagePool.getIndex(!outboxList).get(uuid);
            if (msg != null)
                msg.isPlain = true; // Selected state
        } else {
            Message message = MessagePool.getMessage(guid);
            if (message != null) {
                message.isDraft = true;
                selectedBasisMap.put(message, rowCount(guid));
            }
        }

        updateActionMenu();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Writes every key restoreState reads, so the two must keep the same key names. Only one
     * selection store is saved: draft UUIDs for the draft list, otherwise guids mapped to row
     * counts.
     */
    public void saveState(Bundle outState) {
        outState.putString("Namespace", coreNamespace);
        outState.putSerializable("FilterViewType", filterViewType);
        outState.putBoolean("PullToRefresh", pullToRefreshEnabled);
        outState.putBoolean("DraftList", draftList);
        outState.putBoolean("OutboxList", outboxList);
        outState.putBoolean("ActiveSearch", searchActive);
        outState.putString("SearchText", searchText);

        // Mailbox state
        if (mailbox != null)
            outState.putString("Mailbox", mailbox.uuid);
        if (accountUuid != null)
            outState.putString("AccountUUID", accountUuid);
        if (folderUuid != null)
            outState.putString("FolderUUID", folderUuid);

        // Modified tokens
        if (searchTokens != null) {
            ArrayList<String> tokenList = new ArrayList<>();
            for (ExpressionField field : searchTokens)
                tokenList.add(field.expression);

            outState.putStringArrayList("ModifiedSearchTokens", tokenList);
        }

        if (groupingBasis != null)
            outState.putString("GroupingBasis", groupingBasis);
        if (sortCriteria != null)
            outState.putString("SortCriteria", sortCriteria);

        // Restore multi-select on recreation
        outState.putBoolean("MultiSelectEnabled", actionMode != null);

        // Save selection info for locally stored data
        if (draftList)
            outState.putStringArrayList("DraftSelectionList", selectedDraftIds);
        else if (selectedBasisMap.size() > 0) {
            // Save the guid-basis association
            HashMap<Integer, Integer> savedMap = new HashMap<>(selectedBasisMap.size());
            // Messages are saved by guid, and restoreState looks each one up in MessagePool again.
            for (Map.Entry<Message, Integer> entry : selectedBasisMap.entrySet())
                savedMap.put(entry.getKey().messageId, entry.getValue());
            outState.putSerializable("GUIDToBasisMap", savedMap);
        }
    }

    /**
     * Runs however the mode ends, including mode.finish in the action handlers, so the selection
     * is dropped here and pull-to-refresh returns to its stored setting.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        clearSelection();
        actionMode = null;
        refreshLayout.setEnabled(pullToRefreshEnabled);
    }

    @Override
    public void onSwipeProgress(View target, float xPos) {
        handleSwipeDelta(target, xPos);
    }

    /**
     * In selection mode this toggles the row; outside it, the row is opened as a click.
     */
    @Override
    public void onSwipeOffset(View target, int position) {
        ListItem item = messageAdapter.getItem(position);

        // Take action based on selection mode - in select mode, change
        if (actionMode != null) {
            if (item.draft != null) {
                setItemSelected(item, null, !item.draft.isPlain);
            } else if (MessagePool.hasMessage(item.messageId)) {
                Message message = MessagePool.getMessage(item.messageId);
                setItemSelected(item, message, !message.isDraft);
            } else
                Log.e("OnFrontViewClicked", "Invalid guid in msg pool: " + item.messageId + " for item: " + position);
        } else
            onRowClicked(target, position);
    }

    /**
     * Seeds lastSwipeOffset with the sign of the new state, so the next progress event switches
     * icons only if the direction flips. A swipe also ends any selection.
     */
    @Override
    public void onSwipeStateChanged(View target, boolean lastState) {
        lastSwipeOffset = lastState ? 1 : -1;

        setSwipeState(target, lastState);
        clearSelection();

        // Get out of selection mode
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * While the list is active, adapter selection is on during any scroll and off once scrolling
     * stops.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (!listIdle)
            messageAdapter.setSelectionEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /// Set the filter view type
    public void setFilterViewType(SearchScope type) {
        // Can run before onCreateView: the type is stored and onCreateView applies it; afterwards
        // the container is updated here.
        filterViewType = type;

        // Enable filter container as needed
        if (filterContainer != null)
            filterContainer.setVisibility(type == SearchScope.SEARCH_AND_ACCOUNT ||
                    type == SearchScope.SEARCH_AND_MAILBOX ? View.VISIBLE : View.GONE);
    }

    /**
     * Message lists reset their overrides, which also sends a fresh search request for the new
     * mailbox; outgoing lists only store it.
     */
    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;

        // The lists manage their own filtering
        if (!outboxList && !draftList)
            resetFilters();
    }

    /// Assign the view namespace associated with this list
    public void setNamespace(String namespace) {
        coreNamespace = namespace;
    }

    /**
     * The outbox list inflates no items, so its selection mode has an empty menu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (draftList)
            getActivity().getMenuInflater().inflate(R.menu.menu_contextual_drafts, menu);
        else if (!outboxList)
            getActivity().getMenuInflater().inflate(R.menu.menu_contextual_message, menu);
        return true;
    }

    /**
     * Actions run only when something is selected. With an empty selection the mode still finishes
     * and an empty update is reported.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if ((selectedBasisMap.size() > 0) || (draftList && selectedDraftIds.size() > 0)) {
            FragmentActivity activity = getActivity();
            switch (item.getItemId()) {
                // Drafts that match the selected UUIDs are removed from the local list and the
                // index is rebuilt before the service deletes them, so the list can redraw without
                // them.
                case R.id.action_delete_draft:
                    HashMap<String, OutgoingMessage> source = MessagePool.getIndex(true);
                    if (source != null) {
                        for (String uuid : selectedDraftIds) {
                            if (source.containsKey(uuid)) {
                                OutgoingMessage msg = source.get(uuid);
                                if (msg != null)
                                    MessagePool.getOutbox().remove(msg);
                            }
                        }

                        MessagePool.rebuildIndex(true);
                    }

                    Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.DELETE_DRAFT);
                    intent.putExtra("DraftUUIDs", selectedDraftIds);
                    inboxPage.startService(intent);

                    // The plural text is used for more than one draft, and the host's
                    // onSuggestionsReady receives the deleted UUIDs.
                    AppHelper.showToastRes(inboxPage, selectedDraftIds.size() > 1 ? R.string.str_msg_drafts_deleted :
                            R.string.str_msg_draft_deleted, false);
                    if (listActionListener != null)
                        listActionListener.onSuggestionsReady(selectedDraftIds);
                    messageAdapter.notifyDataSetChanged();
                    break;
                case R.id.action_delete_message:
                    deleteMessages(selectedGuids());
                    break;
                case R.id.action_mark_selection_read:
                    // itemCount sums the row counts, and basisCount counts the rows standing for
                    // more than one message. Example: rows counting 1, 4 and 2 give 7 and 2.
                    int itemCount = 0;
                    int basisCount = 0;

                    for (Integer i : selectedBasisMap.values()) {
                        itemCount += i;
                        basisCount = i > 1 ? basisCount + 1 : basisCount;
                    }

                    // Warn on archive
                    confirmArchive(selectedGuids(), itemCount, basisCount);
                    break;
                case R.id.action_move_to_folder:
                    startFolderMove(selectedGuids());
                    break;
                case R.id.action_report_spam:
                    reportSpam(selectedGuids());
                    break;
                case R.id.action_block_sender:
                    // Blocking goes through MessagePool.markAsSpam with blockSenderRequestCode;
                    // the result under that code only stores the tip checkbox here.
                    MessagePool.markAsSpam(activity, this, blockSenderRequestCode, selectedGuids());
                    break;
                // These items return at once, so the selection and its mode stay open and no
                // update is broadcast.
                case R.id.action_relevance_menu:
                case R.id.action_mark_as_unread:
                case R.id.action_flag_message:
                    return true;
                // The relevance changes also return early, keeping the selection open after the
                // toast.
                case R.id.action_relevance:
                    MessagePool.setRelevance(selectedGuids(), true);
                    AppHelper.showToastRes(activity, R.string.str_msg_relevance_increased, false);
                    return true;
                case R.id.action_relevance_demote:
                    MessagePool.setRelevance(selectedGuids(), false);
                    AppHelper.showToastRes(activity, R.string.str_msg_relevance_decreased, false);
                    return true;
                case R.id.action_mark_as_seen:
                    MessagePool.updateFlag(selectedGuids(), "seen", true);
                    break;
                case R.id.action_mark_as_unseen:
                    MessagePool.updateFlag(selectedGuids(), "seen", false);
                    break;
                // The single item toggles: an unread message is marked seen and a read one unseen.
                case R.id.action_mark_single_as_read: {
                    ArrayList<Integer> messageList = selectedGuids();
                    if (messageList.size() > 0) {
                        Message message = MessagePool.getMessage(messageList.get(0));
                        if (message != null) {
                            ArrayList<Integer> singleSelection = new ArrayList<>(1);
                            singleSelection.add(messageList.get(0));
                            MessagePool.updateFlag(singleSelection, "seen", message.isUnread());
                        }
                    }
                }
                break;
                // Messages are split by their current state into two batches, unread ones marked
                // seen and read ones unseen; guids gone from the pool are left out.
                case R.id.action_mark_as_read: {
                    ArrayList<Integer> messages = selectedGuids();
                    ArrayList<Integer> readMessages = new ArrayList<>();
                    ArrayList<Integer> unreadMessages = new ArrayList<>();

                    // Toggle the read state of each selected message
                    for (int index = 0; index < messages.size(); index++) {
                        Message msg = MessagePool.getMessage(messages.get(index));
                        if (msg != null) {
                            if (msg.isUnread())
                                readMessages.add(messages.get(index));
                            else
                                unreadMessages.add(messages.get(index));
                        }
                    }

                    if (readMessages.size() > 0)
                        MessagePool.updateFlag(readMessages, "seen", true);
                    if (unreadMessages.size() > 0)
                        MessagePool.updateFlag(unreadMessages, "seen", false);
                }
                break;
                case R.id.action_flag_selection:
                    MessagePool.updateFlag(selectedGuids(), "flagged", true);
                    break;
                case R.id.action_unflag_selection:
                    MessagePool.updateFlag(selectedGuids(), "flagged", false);
                    break;
                case R.id.action_flag_single_message: {
                    ArrayList<Integer> messageList = selectedGuids();
                    Message message = MessagePool.getMessage(messageList.get(0));
                    if (message != null) {
                        ArrayList<Integer> singleSelection = new ArrayList<>(1);
                        singleSelection.add(messageList.get(0));
                        MessagePool.updateFlag(singleSelection, "flagged", !message.isFlagged());
                    }
                }
                break;
                // Flagged messages have the flag cleared and the rest get it set, in at most two
                // updates.
                case R.id.action_remove_flag: {
                    ArrayList<Integer> messages = selectedGuids();
                    ArrayList<Integer> flaggedMessages = new ArrayList<>();
                    ArrayList<Integer> unflaggedMessages = new ArrayList<>();

                    // Toggle the flag state of each selected message
                    for (int index = 0; index < messages.size(); index++) {
                        Message msg = MessagePool.getMessage(messages.get(index));
                        if (msg != null) {
                            if (msg.isFlagged())
                                flaggedMessages.add(messages.get(index));
                            else
                                unflaggedMessages.add(messages.get(index));
                        }
                    }

                    if (flaggedMessages.size() > 0)
                        MessagePool.updateFlag(flaggedMessages, "flagged", false);
                    if (unflaggedMessages.size() > 0)
                        MessagePool.updateFlag(unflaggedMessages, "flagged", true);
                }
                break;
                default:
                    Log.e("MessageListFragment::onActionItemClicked",
                            "Unrecognized menu ID: " + item.getItemId());
                    break;
            }
        }

        // The guids are taken before the selection is cleared, for the report below.
        ArrayList<Integer> updatedGuids = selectedGuids();

        // Finishing calls onDestroyActionMode, which clears the selection.
        mode.finish();
        messageAdapter.notifyDataSetChanged();

        // Outgoing lists have no guids to report. Message lists announce the touched guids, which
        // syncReceiver also receives, so the rows are rebuilt.
        if (!draftList && !outboxList) {
            // Report the changes
            Intent intent = new Intent("com.branezo.inky_secure.MESSAGES_UPDATED");
            intent.putIntegerArrayListExtra("UpdatedGUIDs", updatedGuids);
            LocalBroadcastManager.getInstance(inboxPage).sendBroadcast(intent);
        }

        return true; // Consumed
    }

    /**
     * This swipe action opens quick reply for the message, then closes the row.
     */
    @Override
    public void onArchiveClicked(int guid) {
        startQuickReply(guid);
        listView.closeOpenItem();
    }

    /**
     * Archives one message through the warning path, with valid 1 for a row of more than one
     * message. Example: count 3 gives total 3 and valid 1, so the warning uses the stmt1 text;
     * count 1 uses the single-message text.
     */
    @Override
    public void onExpandClicked(int guid, int count) {
        ArrayList<Integer> guidList = new ArrayList<>(1);
        guidList.add(guid);
        confirmArchive(guidList, count, count > 1 ? 1 : 0);
        listView.closeOpenItem();
    }

    /**
     * Set initial configuration from saved instance state (if available) or fragment arguments
     * @param arguments Bundle data received from state save or from fragment creation data
     */
    public void restoreState(Bundle arguments) {
        // Reads the keys written by saveState or passed as fragment arguments. onCreate and
        // onCreateView both call it with the same bundle; each key is just set again, and a
        // repeated put into selectedBasisMap replaces the equal key.
        if (arguments != null) {
            // PullToRefresh is read without a containsKey check, and getBoolean returns false for
            // a missing key, so pull-to-refresh is then off.
            setPullToRefreshEnabled(arguments.getBoolean("PullToRefresh"));
            if(arguments.containsKey("Namespace"))
                coreNamespace = arguments.getString("Namespace");
            if (arguments.containsKey("FilterViewType"))
                setFilterViewType((SearchScope) arguments.getSerializable("FilterViewType"));
            if (arguments.containsKey("MultiSelectEnabled") && arguments.getBoolean("MultiSelectEnabled"))
                multiSelectPending = true;
            if (arguments.containsKey("DraftList"))
                draftList = arguments.getBoolean("DraftList");
            if (arguments.containsKey("OutboxList"))
                outboxList = arguments.getBoolean("OutboxList");

            // Local filtered views
            if (arguments.containsKey("Mailbox")) {
                String mailUuid = arguments.getString("Mailbox");
                // A mailbox UUID no longer in the profile leaves mailbox as it was.
                if (mailUuid != null && UserProfile.getMailboxes().containsKey(mailUuid))
                    mailbox = UserProfile.getMailbox(mailUuid);
            }

            if (arguments.containsKey("AccountUUID"))
                accountUuid = arguments.getString("AccountUUID");
            if (arguments.containsKey("FolderUUID"))
                folderUuid = arguments.getString("FolderUUID");

            if (arguments.containsKey("ActiveSearch"))
                searchActive = arguments.getBoolean("ActiveSearch");
            if (arguments.containsKey("SearchText"))
                searchText = arguments.getString("SearchText");
            if (arguments.containsKey("ModifiedSearchTokens")) {
                ArrayList<String> rawTokens = arguments.getStringArrayList("ModifiedSearchTokens");
                if (rawTokens != null) {
                    searchTokens = new ArrayList<>();
                    for (String token : rawTokens)
                        searchTokens.add(new ExpressionField(token));
                }
            }

            if (arguments.containsKey("GroupingBasis"))
                groupingBasis = arguments.getString("GroupingBasis");
            if (arguments.containsKey("SortCriteria"))
                sortCriteria = arguments.getString("SortCriteria");

            // If we're in saved mode, restore the selections
            if (draftList && arguments.containsKey("DraftSelectionList"))
                selectedDraftIds = arguments.getStringArrayList("DraftSelectionList");
            else if (arguments.containsKey("GUIDToBasisMap")) {
                // Only messages still in the pool are selected again; the others are dropped.
                HashMap<Integer, Integer> savedMap =
                        (HashMap<Integer, Integer>) arguments.getSerializable("GUIDToBasisMap");

                // If these messages are available, select them
                for (Map.Entry<Integer, Integer> entry : savedMap.entrySet())
                    if (MessagePool.hasMessage(entry.getKey()))
                        selectedBasisMap.put(MessagePool.getMessage(entry.getKey()), entry.getValue());
            }
        }

        // updateActionMenu does nothing until a mode exists; onResume calls it again after
        // reopening the mode.
        updateActionMenu();
        updateFilterVisibility();
    }

    /**
     * Returning false tells the mode that nothing changed here; updateActionMenu edits the menu
     * directly.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * On the first call this starts the selection mode and selects the row; while the mode is
     * open, each call toggles the row. Headers, rows missing from the pool, and drafts outside the
     * draft list are ignored, yet true is returned in every case.
     */
    @Override
    public boolean canDismiss(View target, int position) {
        ListItem item = messageAdapter.getItem(position);

        if ((!item.isHeader && MessagePool.hasMessage(item.messageId))) {
            Message message = MessagePool.getMessage(item.messageId);

            boolean newState = true;
            // If we're not currently in selection mode, start it
            if (actionMode == null) {
                // Clearing before the mode starts drops any two-pane highlight left by
                // onRowClicked.
                clearSelection();
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
                refreshLayout.setEnabled(false);
            } else
                newState = !message.isDraft;

            setItemSelected(item, message, newState);
        } else if (draftList && item.draft != null) {
            // The UUID is added before the toggle, so deselecting a draft that is already selected
            // still removes it in setItemSelected; newState comes from isPlain, the draft's
            // selected flag.
            if (!selectedDraftIds.contains(item.draft.getUuid()))
                selectedDraftIds.add(item.draft.getUuid());

            boolean newState = false;
            // If we're not currently in selection mode, start it
            if (actionMode == null) {
                clearSelection();
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
                refreshLayout.setEnabled(false);
                newState = true;
            } else
                newState = !item.draft.isPlain;

            setItemSelected(item, null, newState);
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // Refresh data
        setRefreshing(true);
    }

    /**
     * The value is passed on as a guid to the relevance picker, then the open row closes.
     */
    @Override
    public void onMoreClicked(int position) {
        startRelevanceSelection(position);
        listView.closeOpenItem();
    }

    /**
     * Create a search request for this object
     * @param refresh Whether the view request should refresh the data
     */
    public void sendSearchRequest(boolean refresh) {
        // Makes this namespace the active view, then writes criterion, basis, tokens and limit,
        // each from the override when set and otherwise from the mailbox or folder. The request
        // carries the refresh flag given here.
        CoreView view = CoreView.forNamespace(coreNamespace);

        CoreView.setActiveView(coreNamespace);

        // For core mailboxes, just update the field
        if (mailbox != null) {
            if (sortCriteria != null)
                view.setCriterionKey(sortCriteria);
            else
                view.setCriterionKey(mailbox.criterion);

            if (groupingBasis != null)
                view.setBasisKey(groupingBasis);
            else
                view.setBasisKey(mailbox.basis);

            if (searchTokens != null)
                view.setSearchTokens(searchTokens);
            else
                view.setSearchTokens(mailbox.searchTokens);

            view.setLimit(mailbox.limit);
        } else if (accountUuid != null && folderUuid != null) {
            // Need to pull the folder info from the account
            FolderManager fm = UserProfile.getAccounts().get(accountUuid);

            // For a folder the defaults come from the FolderItem: sourceUuid as criterion,
            // parentUuid as basis, count as limit, and one token in:<account label>:<folder uuid>,
            // so label Work and folder uuid f1 give in:Work:f1.
            if (fm != null && fm.folders.containsKey(folderUuid)) {
                FolderItem fi = fm.getFolder(folderUuid);

                if (sortCriteria != null)
                    view.setCriterionKey(sortCriteria);
                else
                    view.setCriterionKey(fi.sourceUuid);

                if (groupingBasis != null)
                    view.setBasisKey(groupingBasis);
                else
                    view.setBasisKey(fi.parentUuid);

                view.setLimit(fi.count);

                if (searchTokens != null)
                    view.setSearchTokens(searchTokens);
                else {
                    ArrayList<ExpressionField> tokens = new ArrayList<>();
                    tokens.add(new ExpressionField("in:" + fm.label + ":" + folderUuid));
                    view.setSearchTokens(tokens);
                }
            }
        }

        // The sort bookkeeping follows the keys written above, before the request goes out.
        applyCoreSort(view);
        view.sendViewRequest(refresh, true, false);
    }

    @Override
    public void onItemDismissed(int messageId) {

    }

    /// Sets refresh request flag
    public void setRefreshRequested(boolean pendingRefresh) {
        this.refreshRequested = pendingRefresh;
    }

    /**
     * No update is sent while isListLoading reports an active swipe.
     */
    @Override
    public void onItemOpened(int messageId) {
        if (!isListLoading()) {
            sendViewUpdateRequest();
            messageAdapter.notifyDataSetChanged();
        }
    }

    /// Enable pull-to-refresh actions on this list
    public void setPullToRefreshEnabled(boolean toRefresh) {
        // Can run before the layout exists; onCreateView applies the stored value.
        pullToRefreshEnabled = toRefresh;
        if (refreshLayout != null)
            refreshLayout.setEnabled(toRefresh);
    }

    /**
     * Check if any in-place modifications have been made
     * @return - Whether any in-place actions are active
     */
    public boolean hasModifications() {
        return (groupingBasis != null) || (searchTokens != null) ||
                (sortCriteria != null);
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    /**
     * Selected message in list at the given position
     * @param position Item position in list
     */
    @Override
    public void onItemClosed(int position) {
        // Unlike the toggles, this only selects. Draft UUIDs are added without a duplicate check;
        // selectAll skips drafts whose isPlain is already set, so each UUID goes in once there.
        ListItem item = messageAdapter.getItem(position);

        if (draftList) {
            if (item.draft != null) {
                item.draft.isPlain = true;
                selectedDraftIds.add(item.draft.getUuid());
            }
        } else {
            Message message = MessagePool.getMessage(item.messageId);
            if (message != null) {
                message.isDraft = true;
                selectedBasisMap.put(message, item.count);
                updateActionMenu();
            }
        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Update list refresh state - useful if you want to stop or restart spinner
     * @param refreshing Whether the list should display refresh status
     */
    public void setRefreshing(boolean refreshing) {
        // Without a layout nothing happens, not even the data request.
        if (refreshLayout == null)
            return;

        refreshLayout.setRefreshing(refreshing);

        // Turning the spinner off only hides it; turning it on also loads data, from MessagePool
        // for outgoing lists or through a mail check by the service.
        if (refreshing) {
            // Only send a refresh request if we're not sourcing local lists
            if (draftList || outboxList)
                populateOutgoingList();
            else {
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.USR_REQ_CHECK_EMAIL);

                getActivity().startService(intent);
            }

            // The spinner is hidden after Constants.refreshDelayMs whether or not data has
            // arrived; refreshList and populateOutgoingList also hide it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }
            }, Constants.refreshDelayMs);
        }
    }

    public String getNamespace() {
        return coreNamespace;
    }

    /**
     * Pin the message with the given guid if it has a reading timer
     * @param guid Guid being pinned
     */
    public void pinMessage(int guid) {
        // Only guids with an entry in readingTimers are touched. The message is pinned and
        // deselected, and its timestamp is set 120000 ms, two minutes, after now.
        if (readingTimers.containsKey(guid)) {
            Calendar current = Calendar.getInstance();

            Message message = MessagePool.getMessage(guid);
            if (message != null) {
                message.isPinned = true;
                message.isDraft = false;
                message.timestamp = current.getTimeInMillis() + 120000;
                messageAdapter.notifyDataSetChanged(); // Refresh data
            }
        }
    }

    /**
     * Copies each non-null override into the mailbox, then clears all overrides even without a
     * mailbox, so the list falls back to its defaults.
     */
    public void saveMailbox(boolean addMailbox) {
        // Get essential display data
        if (mailbox != null) {
            if (groupingBasis != null)
                mailbox.basis = groupingBasis;
            if (sortCriteria != null)
                mailbox.criterion = sortCriteria;
            if (searchTokens != null)
                mailbox.searchTokens = searchTokens;
        }

        sortCriteria = null;
        groupingBasis = null;
        searchTokens = null;
        updateFilterVisibility();

        // The full update names the mailbox by UUID or marks it as new. For a new one, the pending
        // copy is committed and its UUID is broadcast under newMailboxAction.
        if (mailbox != null) {
            Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_FULL_UPDATE);

            // Two cases - add or update mailbox based on user request
            if (addMailbox)
                intent.putExtra("IsNewMailbox", true);
            else
                intent.putExtra("MailboxUuid", mailbox.uuid);

            inboxPage.startService(intent);

            // Prepare message to toggle user view
            if (addMailbox) {
                String uuid = UserProfile.commitPendingMailbox();

                // Update activity UI with new values
                Intent broadcastIntent = new Intent(Constants.newMailboxAction);
                broadcastIntent.putExtra("NewMailboxUUID", uuid);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Check if swipe is in motion - can block swipeRefresh from starting
     * @return True when swipe
     */
    public boolean isListLoading() {
        return listView != null && listView.isSwipeActive();
    }

    public void closeOpenItem() {
        listView.closeOpenItem();
    }

    /**
     * Returns true only when it cleared active search text; hiding an open bar with no text still
     * returns false.
     */
    public boolean closeSearch() {
        boolean status = false;

        if (searchActive) {
            clearSearch();
            status = true;
        } else if (searchBar != null) {
            if (searchBar.getVisibility() == View.VISIBLE) {
                searchBar.setVisibility(View.GONE);
            }
        }

        return status;
    }

    /**
     * Shows no rows by setting the count to zero; the pooled rows keep their data until the next
     * fill.
     */
    public void clearList() {
        if (messageAdapter != null) {
            messageAdapter.setCount(0);
            messageAdapter.notifyDataSetChanged();
        }

        active = true;
    }

    /**
     * Rebuilds the rows of a message list from its core view, one row per GUID with the row count
     * packed above it, and a header row before each section when the view has several. Outgoing
     * lists are rebuilt from MessagePool instead.
     */
    public void refreshList() {
        // A list that is not shown (detached) is rebuilt when it resumes.
        if (!isAdded())
            return;
        if (draftList || outboxList) {
            populateOutgoingList();
            return;
        }

        CoreView view = CoreView.forNamespace(coreNamespace);
        // Nothing is drawn until the view has sections.
        if (messageAdapter == null || view == null || view.getSections() == null)
            return;

        // Example of the packing: the entry (3L << 32) | 42 gives messageId 42 and count 3.
        long[] guids = view.getGuids();
        ItemLayout[] sections = view.getSections();
        int itemIndex = 0;

        for (ItemLayout section : sections) {
            // Headers appear only with more than one section, and headerIndex takes the section's
            // rowCount.
            if (sections.length > 1) {
                ListItem header = itemPool[itemIndex++];
                header.draft = null;
                header.isDivider = false;
                header.isHeader = true;
                header.headerIndex = section.rowCount;
            }

            // endIndex holds the section's length.
            for (int index = section.startIndex; index < section.startIndex + section.endIndex
                    && index < view.getTotalCount(); index++) {
                // The second loop bound stops at the view's total count even when a section
                // reaches past it. Example: startIndex 10, length 5 and a total of 12 add rows for
                // indices 10 and 11.
                ListItem rowItem = itemPool[itemIndex++];
                rowItem.draft = null;
                rowItem.isDivider = false;
                rowItem.isHeader = false;
                rowItem.messageId = (int) guids[index];
                rowItem.count = (int) (guids[index] >> 32);
            }
        }

        // Add an extra row for phone views, as the outgoing lists do
        if (!InboxPage.isDualPane()) {
            ListItem outliner = itemPool[itemIndex++];
            outliner.draft = null;
            outliner.isDivider = true;
            outliner.isHeader = false;
        }

        // The adapter shows only the first itemIndex pool entries, so rows left from an earlier,
        // longer fill are hidden, not erased.
        messageAdapter.setCount(itemIndex);
        messageAdapter.notifyDataSetChanged();

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    /**
     * Shows the refresh spinner while a requested view is on its way; refreshList hides it.
     */
    public void showLoading() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
    }

    /**
     * Redraws the rows, so the row of the given message shows its current state.
     */
    public void refreshRow(int guid) {
        // Any change redraws all rows; a guid not in the pool causes no redraw.
        if (messageAdapter != null && MessagePool.hasMessage(guid))
            messageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the list again on return from a settings page; with refresh the view is requested
     * again, so changed folder settings apply.
     */
    public void restoreList(boolean refresh) {
        if (refresh)
            sendSearchRequest(true);
        else
            refreshList();
    }

    public boolean isSearchOpen() {
        return searchBar != null && searchBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the back press was used to leave the search or the selection mode.
     */
    public boolean handleBack() {
        // Search comes first: when closeSearch reports that it cleared text, the || skips
        // finishActionMode and the selection stays.
        return closeSearch() || finishActionMode();
    }

    /**
     * Scrolls to the first selected row, if any.
     */
    public void scrollToSelection(boolean smooth) {
        if (listView == null || messageAdapter == null)
            return;

        for (int index = 0; index < messageAdapter.getCount(); index++) {
            ListItem item = messageAdapter.getItem(index);
            if (item.isHeader || item.isDivider)
                continue;

            // Selection is read from isPlain for drafts and isDraft for messages, the same flags
            // the toggles set.
            boolean selected = item.draft != null ? item.draft.isPlain :
                    MessagePool.hasMessage(item.messageId) && MessagePool.getMessage(item.messageId).isDraft;
            if (selected) {
                if (smooth)
                    listView.smoothScrollToPosition(index);
                else
                    listView.setSelection(index);
                return;
            }
        }
    }

    /**
     * Opens or closes the selection mode.
     */
    public void setEditMode(boolean editing) {
        // Opening does nothing if a mode is already open, and it selects no rows.
        if (!editing)
            finishActionMode();
        else if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * Compares the number of content rows with the size of the selection store for this list type,
     * so an empty list never counts as all selected. Example: a header and 4 messages with 4
     * selected give true.
     */
    public boolean isAllSelected() {
        int rows = 0;
        for (int index = 0; index < messageAdapter.getCount(); index++)
            if (!messageAdapter.getItem(index).isHeader && !messageAdapter.getItem(index).isDivider)
                rows++;

        return rows > 0 && rows == (draftList ? selectedDraftIds.size() : selectedBasisMap.size());
    }

    /**
     * Selects every row, opening the selection mode first.
     */
    public void selectAll() {
        // Drafts already selected are skipped, so onItemClosed adds each UUID once; message rows
        // are put again, which only replaces equal keys.
        setEditMode(true);

        for (int index = 0; index < messageAdapter.getCount(); index++) {
            ListItem item = messageAdapter.getItem(index);
            if (!item.isHeader && !item.isDivider && !(item.draft != null && item.draft.isPlain))
                onItemClosed(index);
        }
    }

    /**
     * Runs the main contextual action on the selected rows: archive, or delete for drafts.
     */
    public void performSelectionAction() {
        // Runs the archive item, or draft delete in the draft list, through onActionItemClicked,
        // which also ends the mode.
        if (actionMode != null)
            onActionItemClicked(actionMode, actionMode.getMenu().findItem(draftList ?
                    R.id.action_delete_draft : R.id.action_mark_selection_read));
    }

    /**
     * Move list to first visible element
     */
    public void scrollToTop() {
        // Up to 49 rows from the top the list scrolls smoothly; further down it jumps. An
        // IllegalStateException from either call is ignored.
        if (listView == null) return;

        try {
            // Scroll to top to aid user access
            if (listView.getFirstVisiblePosition() < 50) {
                listView.smoothScrollToPosition(0);
            } else {
                listView.setSelectionAfterHeaderView();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * finish triggers onDestroyActionMode, which also clears the selection; the field is nulled
     * here as well.
     */
    public boolean finishActionMode() {
        // The returned value tells whether a selection mode was active
        boolean status = false;

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            status = true; // Clearing an active selection
        }

        return status;
    }

    /**
     * Each list type clears its own store and flags: the draft list resets isPlain over getOutbox,
     * and the outbox list over getDrafts, the same lists populateOutgoingList shows for each.
     */
    public void clearSelection() {
        if (draftList) {
            for (OutgoingMessage msg : MessagePool.getOutbox())
                msg.isPlain = false;
            selectedDraftIds.clear();
        } else if (outboxList) {
            for (OutgoingMessage msg : MessagePool.getDrafts())
                msg.isPlain = false;
            selectedDraftIds.clear();
        } else {
            Set<Message> msgSet = selectedBasisMap.keySet();
            for (Message m : msgSet)
                m.isDraft = false;
            selectedBasisMap.clear();
        }

        // A missing adapter is only logged; the stores are already cleared by then.
        if (messageAdapter != null)
            messageAdapter.notifyDataSetChanged();
        else
            Log.e("MessageListFragment", "Invalid list adapter in deselect All");
    }

    /**
     * Fills the row pool from MessagePool for outgoing lists and does nothing for message lists;
     * the outbox list shows getDrafts and the draft list getOutbox.
     */
    public void populateOutgoingList() {
        if (draftList || outboxList) {
            LinkedList<OutgoingMessage> items;

            if (outboxList)
                items = MessagePool.getDrafts();
            else
                items = MessagePool.getOutbox();

            // Show/hide the empty item status label
            int itemCount = items.size();
            // The empty label names the list type and is hidden only when the adapter exists and
            // there are items.
            if (emptyStatusText != null) {
                emptyStatusText.setText(getString(R.string.str_empty_list_msg,
                        getString(outboxList ? R.string.str_toolbar_outbox_title
                                : R.string.str_toolbar_draft_title)));
                emptyStatusText.setVisibility(messageAdapter != null && itemCount > 0 ?
                        View.GONE : View.VISIBLE);

                // Animate the view for transparency
                if (itemCount != 0 && emptyStatusText.getVisibility() == View.VISIBLE) {
                    // When the label is still visible with items present, it fades out over 300 ms
                    // and is then set GONE.
                    AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                    alphaAnim.setDuration(300);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (emptyStatusText != null)
                                emptyStatusText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    emptyStatusText.setAnimation(alphaAnim);
                    emptyStatusText.startAnimation(alphaAnim);
                }
            }

            // Each outgoing item becomes a row with count 1 and messageId 0, and showCount is true
            // only in the outbox list; onRowClicked sends showCount as IsOutboxMsg.
            if (itemCount >= 0) {
                messageAdapter.setCount(itemCount);

                // Update the items in the list
                int itemIndex = 0;
                for (OutgoingMessage item : items) {
                    ListItem rowItem = itemPool[itemIndex];

                    rowItem.draft = item;
                    rowItem.isDivider = false;
                    rowItem.isHeader = false;
                    rowItem.count = 1;
                    rowItem.messageId = 0;
                    rowItem.showCount = outboxList;

                    itemIndex++;
                }

                // Add an extra row for phone views
                if (!InboxPage.isDualPane()) {
                    ListItem outliner = itemPool[itemIndex];

                    outliner.draft = null;
                    outliner.isDivider = true;
                    outliner.isHeader = false;

                    // The divider row is counted in only on single-pane layouts.
                    messageAdapter.setCount(itemIndex + 1);
                }
            }

            messageAdapter.notifyDataSetChanged();
            // setRefreshing(false) only hides the spinner, so it does not start another load.
            if (refreshLayout != null)
                setRefreshing(false);

            // The progress spinner is hidden only while the list is active.
            if (!listIdle)
                AppHelper.hideProgressSpinner(getActivity());
        }
    }

    /**
     * getListView needs the created view, so the swipe listener and swipe lock are set here and
     * not in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (SwipableListView) getListView();
        listView.setSwipeListener(this);

        // Don't let the user swipe messages in outbox or drafts view
        listView.swipeLocked = draftList || outboxList;
    }

    /**
     * Only RESULT_OK results are handled. result is true when the dialog returned Selection
     * Positive, checked is true when its checkbox was ticked, and each request code below reads
     * the extras its own screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            boolean result = data.hasExtra("Selection") && "Positive".equals(
                    data.getStringExtra("Selection"));

            boolean checked = data.hasExtra("Checkbox") && data.getBooleanExtra("Checkbox", false);

            // A positive archive warning archives pendingArchiveGuids, and a ticked box also turns
            // the archive tip off.
            if (requestCode == warnRequestCode) {
                // Archive button
                if (result) {
                    if (checked)
                        UserProfile.setArchiveTipDisabled(true);
                    archivePendingMessages();
                }

            } else if (requestCode == blockSenderRequestCode) {
                // Save checkbox state
                if (checked) {
                    UserProfile.setBlockedAppTipDisabled(true);
                }
            } else if (requestCode == folderRequestCode) {
                // The folder picker returns the destination and the guids sent by startFolderMove;
                // each moved guid is reported to the host as dismissed.
                String destAccount = data.getStringExtra("ToAccountUUID");
                String destFolder = data.getStringExtra("ToFolderUUID");
                ArrayList<Integer> guids = data.getIntegerArrayListExtra("GUIDs");

                MessagePool.moveItems(guids, destAccount, destFolder);

                // Need to inform the container that the list has changed
                for (Integer position : guids)
                    messageActionListener.onItemDismissed(position);
            } else if (requestCode == quickReplyRequestCode) {
                // Send the quick response request
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                // The quick reply goes out as a reply that is neither reply-all nor forward, with
                // the typed text; a missing GUID becomes 0.
                intent.putExtra("CoreRequestType", ServiceRequest.REPLY_FORWARD);
                intent.putExtra("GUID", data.getIntExtra("GUID", 0));
                intent.putExtra("ReplyAll", false);
                intent.putExtra("Forward", false);
                intent.putExtra("QuickReplyText", data.getStringExtra("QuickReplyText"));

                getActivity().startService(intent);
                listView.closeOpenItem();
            } else if (requestCode == relevanceRequestCode) {
                // The picker returns whether to raise relevance; a missing Increase extra lowers
                // it.
                ArrayList<Integer> guids = new ArrayList<>();
                guids.add(data.getIntExtra("GUID", 0));
                MessagePool.setRelevance(guids, data.getBooleanExtra("Increase", false));
            } else if (requestCode == actionRequestCode) {
                // Row actions from another screen must carry exactly one guid, and its message
                // must still be in the pool; anything else is logged and ignored.
                ArrayList<Integer> guids = data.getIntegerArrayListExtra("GUIDs");
                if (guids == null)
                    Log.e("MessageListFragment:onActivityResult", "NULL guid list");
                else if (guids.size() != 1)
                    Log.e("MessageListFragment:onActivityResult", "Unexpected GUID size " + guids.size());
                else {
                    MessageAction action = (MessageAction)data.getSerializableExtra("Action");
                    int guid = guids.get(0);
                    Message m = MessagePool.getMessage(guid);
                    if (m == null)
                        Log.e("MessageListFragment:onActivityResult", "NULL msg for id: " + guid);
                    else {
                        // Each action reuses the contextual menu's helpers for one message; read
                        // and flag toggle the message's current state.
                        switch (action) {
                            case MOVE_TO_FOLDER:
                                startFolderMove(guids);
                                break;

                            case REPORT_SPAM:
                                reportSpam(guids);
                                break;

                            case BLOCK_SENDER:
                                MessagePool.markAsSpam(getActivity(), this, blockSenderRequestCode, guids);
                                break;
                            case RELEVANCE:
                                startRelevanceSelection(guid);
                                break;
                            case MARK_READ:
                                MessagePool.updateFlag(guids, "seen", m.isUnread());
                                break;
                            case FLAG_MESSAGE:
                                MessagePool.updateFlag(guids, "flagged", !m.isFlagged());
                                break;
                            case QUICK_REPLY:
                                startQuickReply(guid);
                                break;
                            default:
                                break;
                        }

                        listView.closeOpenItem();
                    }
                }
            } else if (requestCode == Constants.mailboxRemoveRequest) {
                // Send a delete request for the current mailbox
                if (result) {
                    // A confirmed removal asks the service to delete the mailbox, drops it from
                    // the profile map and nulls the field, then tells the host through
                    // onSearchCleared.
                    Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_REMOVE);
                    intent.putExtra("MailboxUuid", mailbox.uuid);
                    intent.putExtra("MailboxName", mailbox.viewLabel);

                    inboxPage.startService(intent);

                    // Release the mailbox instance
                    UserProfile.getMailboxes().remove(mailbox.uuid);
                    mailbox = null;

                    // Signal the mailbox must be cleared
                    if (listActionListener != null)
                        listActionListener.onSearchCleared();
                }
            } else if (requestCode == Constants.mailboxRenameRequest) {
                if (result) {
                    // Blank names, and names equal to an existing mailbox label after trimming,
                    // are refused with a toast, and the title is left unchanged.
                    String newMailName = data.getStringExtra("EditText");

                    if (newMailName == null || newMailName.trim().isEmpty()) {
                        AppHelper.showToastRes(inboxPage, R.string.str_error_no_mailbox_name, true);
                        return; // Invalid entry
                    }

                    // Make sure the name is unique
                    for (Mailbox box : UserProfile.getMailboxes().values()) {
                        if (box.viewLabel.equals(newMailName.trim())) {
                            AppHelper.showToastRes(inboxPage, R.string.str_error_duplicate_mailbox_name,
                                    true);
                            return;
                        }
                    }

                    if (mailbox != null) {
                        // The rename works on a copy, saved as a new mailbox under the entered
                        // label; if copyMailbox returns null, the method stops with no title
                        // change.
                        mailbox = UserProfile.copyMailbox(mailbox.uuid);
                        if (mailbox == null)
                            return;

                        // Update the mailbox and send to the server
                        mailbox.viewLabel = newMailName;
                        saveMailbox(true);
                    } else if ((accountUuid != null) && (folderUuid != null)) {
                        // For an account folder the token editor is opened with the current tokens
                        // instead, and the title is still changed below.
                        Intent tokenIntent = new Intent(Constants.tokenEditorAction);

                        // Send the list of tokens to the eventual recipient
                        if(UserProfile.getAccounts().containsKey(accountUuid)) {
                            ArrayList<String> tokens = new ArrayList<String>();

                            for(String token : tokenScrollView.getTokens())
                                tokens.add(token);

                            // Open the token editor with the active filter fields
                            tokenIntent.putExtra("InitialTokens", tokens);
                        }

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(tokenIntent);
                    }

                    InboxPage.getPrimaryToolbar().setTitle(newMailName);
                }
            }
        }
    }

    /**
     * The host must be an InboxPage that implements MessageActionListener and SearchCallback; a
     * failed listener cast is rethrown with a message naming that requirement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        inboxPage = (InboxPage) activity;

        try {
            messageActionListener = (MessageActionListener) activity;
            listActionListener = (SearchCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MessageActionListener and MessageListActionListener");
        }
    }

    /**
     * restoreState runs first, since draftList and outboxList decide the tips and the later paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        // Registered for the fragment's life, since the answer arrives while the list is paused
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(saveReceiver,
                new IntentFilter(Constants.listChangesSavedAction));

        // Queue the tips for this list type
        Stack<TipType> tipTypeStack = new Stack<>();
        // Draft lists queue two tips and message lists four, while the outbox list attaches its
        // manager with an empty stack.
        if (draftList) {
            tipTypeStack.push(TipType.DRAFTS_DOUBLE_CLICK);
            tipTypeStack.push(TipType.DRAFTS_LONG_CLICK);

            draftActions.attach((AppCompatActivity) getActivity(), tipTypeStack);
        } else if (this.outboxList) {
            outboxActions.attach((AppCompatActivity) getActivity(), tipTypeStack);
        } else {
            tipTypeStack.push(TipType.SWIPE);
            tipTypeStack.push(TipType.LONG_CLICK);
            tipTypeStack.push(TipType.SEARCH_TAG_NOT);
            tipTypeStack.push(TipType.SEARCH_TAG_CLICK);
            inboxActions.attach((AppCompatActivity) getActivity(), tipTypeStack);
        }

        // The null check keeps the pool and adapter from being rebuilt if onCreate runs again on
        // the same instance.
        if (messageAdapter == null) {
            for (int i = 0; i < messagePoolSize; i++)
                itemPool[i] = new ListItem();

            messageAdapter = new MessageHeaderAdapter(getActivity(),
                    R.layout.item_msg_drawer_layout, itemPool);
            messageAdapter.setListener(this);
        }

        setListAdapter(messageAdapter);
        // Marks recreation, so the first view update request skips the readiness check.
        restoredState = savedInstanceState != null;
    }

    /**
     * For entering custom animations the list jumps to its top as the animation starts; a zero
     * resource or a null load falls back to the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        if (nextAnim == 0)
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        else {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (animation == null)
                animation = super.onCreateAnimation(transit, enter, nextAnim);
            else if (enter) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listView.setSelectionAfterHeaderView();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        return animation;
    }

    /**
     * Builds the layout, token area and search input for every list, and the search watcher,
     * popups, radios and filter buttons only when filterViewType is not NONE; with NONE those
     * fields stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring again here lets searchActive, searchText and the tokens from the bundle shape
        // the new views below.
        restoreState(savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_message_list, null);
        rootView = root;

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(pullToRefreshEnabled);
        refreshLayout.setLongClickable(false);

        emptyStatusText = (TextView) root.findViewById(R.id.tv_empty_list);
        tokenScrollView = (TokenScrollView) root.findViewById(R.id.ll_token_list);
        emptyLabel = (TextView) root.findViewById(R.id.tv_placeholder);
        searchInput = (AutoCompleteTextView) root.findViewById(R.id.et_search);

        // Tapping the placeholder opens the token editor, which needs an account folder and
        // otherwise shows a toast.
        emptyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTokenEditor();
            }
        });

        tokenScrollView.ensureRowContainer();
        filterContainer = root.findViewById(R.id.ll_filter_container);
        filterContainer.setVisibility(filterViewType == SearchScope.SEARCH_AND_MAILBOX ||
                filterViewType == SearchScope.SEARCH_AND_ACCOUNT ? View.VISIBLE : View.GONE);
        // A tap on the bar opens the settings of this mailbox or folder
        filterContainer.setOnClickListener(new FilterBarClickListener(this));

        tokenScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTokenEditor();
            }
        });
        // A token's × removes it and saves the tokens
        tokenScrollView.setOnClickListener(new SearchTokenRemoveListener(this));

        // Create search tokens
        loadSearchTokens();
        // Defaults are loaded first; with restored modified tokens, loadSearchTokens does nothing
        // and refreshSearchTokens draws those instead.
        refreshSearchTokens();

        // Hide unneeded elements
        if (AppHelper.supportsLollipop()) {
            // From Lollipop on, the filter menu button and the shadow view are hidden.
            View shadow = root.findViewById(R.id.sv_shadow);
            root.findViewById(R.id.btn_filter_menu).setVisibility(View.GONE);

            if (shadow != null)
                shadow.setVisibility(View.GONE);
        }

        // Start the search UI
        root.findViewById(R.id.btn_show_search).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSearchKeyboard();
                    }
                });

        clearSearchButton = root.findViewById(R.id.btn_clear_search);
        // Expand search or restore if active
        if (searchActive) {
            // This setText runs before any text watcher is attached, so restoring the text sends
            // no search. searchBar is assigned only further down, so on a first creation it is
            // still null here.
            searchInput.setText(searchText);
            if (searchBar != null)
                searchBar.setVisibility(View.VISIBLE);
            clearSearchButton.setVisibility(searchText != null && searchText.length() > 0 ?
                    View.VISIBLE : View.GONE);
        }
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });

        // Configure 3-dot menu popup
        ViewGroup overflowPopupView =
                (ViewGroup) inflater.inflate(R.layout.popup_msg_list_menu, null);
        // The overflow popup is built for every list type, though its buttons are wired only in
        // the branch for scopes other than NONE.
        overflowPopup = new PopupWindow(overflowPopupView);
        overflowPopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overflowPopup.dismiss();
            }
        });
        overflowPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        overflowPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, with the transparent drawable below as background, let
        // a tap outside dismiss the popup.
        overflowPopup.setFocusable(true);
        overflowPopup.setOutsideTouchable(true);
        if (AppHelper.supportsLollipop()) {
            overflowPopup.setElevation(8);
        }
        overflowPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Add tips to the new container
        inboxActions.setTipContainer((ViewGroup) root.findViewById(R.id.ll_tip_holder), 0);

        // Fix indents on the list
        if (filterViewType == SearchScope.NONE) {
            // With NONE the indent clip is hidden and the rest of the search and filter UI is left
            // unbuilt.
            View indentClip = root.findViewById(R.id.ll_clip_indent);

            indentClip.setVisibility(View.GONE);
        } else {
            searchBar = root.findViewById(R.id.ll_search_bar);

            // Each text change applies the search at once through applySearchText.
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    applySearchText(s);
                }
            });

            // Returning false after dismissing the suggestions leaves the editor action to its
            // default handling.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    searchInput.dismissDropDown();
                    return false;
                }
            });

            // Populate the token selection popup
            TagEditorListAdapter adapter =
                    new TagEditorListAdapter(getContext(), android.R.layout.simple_list_item_1);
            // The suggestion adapter includes search options, and a threshold of 1 shows
            // suggestions from the first typed character.
            adapter.includeSearchOptions = true;
            searchInput.setAdapter(adapter);
            searchInput.setThreshold(1);

            final View btnFilterState = root.findViewById(R.id.btn_filter_type);
            // These buttons show only for the two combined scopes and stay hidden for SEARCH_ONLY
            // as well as NONE.
            btnFilterState.setVisibility((filterViewType != SearchScope.SEARCH_ONLY &&
                    filterViewType != SearchScope.NONE) ? View.VISIBLE : View.GONE);

            // Create the popup list
            ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.popup_filter_menu, null);
            final ExpandableListView filterListView = (ExpandableListView) popupView.findViewById(R.id.elv_filter_fields);
            final PopupWindow filterPopup = new PopupWindow(popupView);
            // The folder picker fills its adapter before it shows
            btnFilterState.setOnClickListener(new FolderPickerClickListener(this, filterPopup,
                    filterListView, btnFilterState));

            filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setFocusable(true);
            filterPopup.setOutsideTouchable(true);
            if (AppHelper.supportsLollipop()) {
                filterPopup.setElevation(8);
            }
            filterPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // The filter menu button toggles the overflow popup under the apply filter button
            root.findViewById(R.id.btn_filter_menu).setOnClickListener(new OverflowPopupToggleClickListener(this));

            // Apply filter button for search filter container
            filterButton = root.findViewById(R.id.btn_apply_filter);
            filterButton.setVisibility((filterViewType != SearchScope.SEARCH_ONLY &&
                    filterViewType != SearchScope.NONE) ? View.VISIBLE : View.GONE);

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilters();
                }
            });

            // Clear search and reapply
            overflowPopupView.findViewById(R.id.btn_menu_clear_search).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            // Clearing the search from the overflow menu resets every override and
                            // requests the defaults again.
                            resetFilters();
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_rename_mailbox).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRenameDialog();
                            overflowPopup.dismiss();
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_save_mailbox).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            // Saving keeps the current mailbox and writes the overrides into it.
                            saveMailbox(false);
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_create_mailbox).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            // The new mailbox is a copy of this one, which stays as it is.
                            if (mailbox != null)
                                mailbox = UserProfile.copyMailbox(mailbox.uuid);
                            saveMailbox(true);
                        }
                    });

            // Trigger UI event to apply filters
            overflowPopupView.findViewById(R.id.btn_menu_apply_filter).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            applyFilters();
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_delete_mailbox).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            // The removal is confirmed through a dialog whose result arrives under
                            // Constants.mailboxRemoveRequest.
                            DialogActivity.showOptionsDialog(inboxPage, MessageListFragment.this,
                                    Constants.mailboxRemoveRequest,
                                    getString(R.string.str_delete_mailbox_title),
                                    getString(R.string.str_delete_mailbox_msg), "",
                                    getString(R.string.str_action_ok),
                                    getString(R.string.str_btn_cancel), false, false);
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_folder_settings).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            openTokenEditor();
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_clear_filters).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            // clearFilters drops the overrides without sending a new request,
                            // unlike resetFilters.
                            clearFilters();
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_refresh_list).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            setRefreshing(true);
                        }
                    });

            overflowPopupView.findViewById(R.id.btn_scroll_to_top).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overflowPopup.dismiss();
                            scrollToTop();
                        }
                    });

            // Grab account filter button
            final View btnFilterAccounts = root.findViewById(R.id.btn_filter_accounts);
            btnFilterAccounts.setVisibility((filterViewType != SearchScope.SEARCH_ONLY &&
                    filterViewType != SearchScope.NONE) ? View.VISIBLE : View.GONE);
            btnFilterAccounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The account button toggles its popup open and closed.
                    if (accountListPopup.isShowing())
                        accountListPopup.dismiss();
                    else {
                        accountListPopup.showAsDropDown(btnFilterAccounts);
                    }
                }
            });

            // Create the account selection popup
            ViewGroup accountListPopupView = (ViewGroup) inflater.inflate(R.layout.popup_account_list, null);
            ListView accountListView = (ListView) accountListPopupView.findViewById(R.id.lv_account_list);
            accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    accountListPopup.dismiss();

                    // Ensure the selected account still exists
                    if (UserProfile.getAccounts().containsKey(parent.getItemAtPosition(position))) {
                        // The list holds account UUID strings; a UUID still in the profile becomes
                        // this list's account, and a refreshing search goes out.
                        accountUuid = (String) parent.getItemAtPosition(position);

                        sendSearchRequest(true);
                    }
                }
            });
            accountListPopup = new PopupWindow(accountListPopupView);
            accountListPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            accountListPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            accountListPopup.setFocusable(true);
            accountListPopup.setOutsideTouchable(true);
            if(AppHelper.supportsLollipop()) {
                accountListPopup.setElevation(8);
            }
            accountListPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            accountListPopupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountListPopup.dismiss();
                }
            });
            // The account list is backed directly by UserProfile.accountUuids.
            tagAdapter = new ArrayAdapter<String>(inboxPage,
                    android.R.layout.simple_list_item_1, UserProfile.accountUuids);
            accountListView.setAdapter(tagAdapter);

            // Create the sort selection popup
            ViewGroup sortPopupView = (ViewGroup) inflater.inflate(R.layout.popup_sort_menu, null);
            sortPopup = new PopupWindow(sortPopupView);
            sortPopupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortPopup.dismiss();
                }
            });
            sortPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            sortPopup.setFocusable(true);
            sortPopup.setOutsideTouchable(true);
            if(AppHelper.supportsLollipop()) {
                sortPopup.setElevation(8);
            }
            sortPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            relevanceRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_sort_relevance);
            timeRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_sort_time);
            senderRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_sort_sender);
            subjectRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_sort_subject);

            unreadRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_filter_unread);
            readRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_filter_read);
            attachmentRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_filter_attachments);
            flaggedRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_filter_flagged);
            noneRadio = (AppCompatRadioButton) sortPopupView.findViewById(R.id.rb_filter_none);

            // Grab sort button
            final View btnSortList = root.findViewById(R.id.btn_sort_list);
            btnSortList.setVisibility((filterViewType != SearchScope.SEARCH_ONLY &&
                    filterViewType != SearchScope.NONE) ? View.VISIBLE : View.GONE);
            btnSortList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortPopup.isShowing())
                        sortPopup.dismiss();
                    else {
                        // Opening the sort popup turns the four sort radios back on each time.
                        setFilterEnabled(true);
                        sortPopup.showAsDropDown(btnSortList);
                    }
                }
            });

            // Unread, Flagged and With attachments apply their search filters
            unreadRadio.setOnClickListener(new UnreadFilterClickListener(this));

            readRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read sorts by the seen criterion through setSortCriteria, while unread,
                    // flagged and attachment use their own listeners.
                    setSortCriteria("seen");
                }
            });

            flaggedRadio.setOnClickListener(new FlaggedFilterClickListener(this));

            attachmentRadio.setOnClickListener(new AttachmentFilterClickListener(this));

            noneRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortPopup.dismiss();

                    // Clear any basis that has been applied and reapply the criteria we
                    // already have
                    groupingBasis = null;
                    sendSearchRequest(true);
                }
            });

            relevanceRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each sort radio stores its criterion; the change reaches the core view with
                    // the next applyFilters or search request.
                    setSortCriteria("relevance");
                }
            });

            timeRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortCriteria("time");
                }
            });

            senderRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortCriteria("author");
                }
            });

            subjectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortCriteria("subject");
                }
            });

            // Set up action drawer stuff
            ViewGroup actionMenuView = (ViewGroup)
                    inflater.inflate(R.layout.popup_action_menu, null);

            final Button filterSelectionButton = (Button) actionMenuView.findViewById(R.id.btn_filter_selection);
            final Button searchButton = (Button) actionMenuView.findViewById(R.id.btn_tag_selection);
            final View tagLayout = actionMenuView.findViewById(R.id.ll_tag_selection);
            final Button addSearchFilter = (Button) actionMenuView.findViewById(R.id.btn_add_search_filter);

            actionPopup = new PopupWindow(actionMenuView);
            actionMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionPopup.dismiss();
                }
            });

            actionPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            actionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            actionPopup.setFocusable(true);
            actionPopup.setOutsideTouchable(true);
            if (AppHelper.supportsLollipop()) {
                actionPopup.setElevation(8);
            }
            actionPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // Grab action menu button
            final View btnActionMenu = root.findViewById(R.id.btn_action_menu);
            btnActionMenu.setVisibility(filterViewType == SearchScope.SEARCH_ONLY ||
                    filterViewType == SearchScope.NONE ? View.GONE : View.VISIBLE);
            btnActionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Folder views hide the tag row and show the neutral filter button, and other
                    // views do the reverse; the reset button shows only when overrides are active.
                    boolean supportsNeutral = (accountUuid != null && folderUuid != null);

                    filterSelectionButton.setVisibility(hasModifications() ? View.VISIBLE : View.GONE);
                    if (supportsNeutral) {
                        tagLayout.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        tagLayout.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.VISIBLE);
                    }

                    // Only support neutral for valid folders
                    addSearchFilter.setVisibility(supportsNeutral ? View.VISIBLE : View.GONE);

                    if (actionPopup.isShowing())
                        actionPopup.dismiss();
                    else
                        actionPopup.showAsDropDown(btnActionMenu);
                }
            });

            filterSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFilters();
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current search text becomes a token, unless it is empty.
                    if (searchInput.getText().length() > 0)
                        addSearchToken(searchInput.getText().toString());
                }
            });

            addSearchFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTokenEditor();
                }
            });

            actionMenuView.findViewById(R.id.btn_refresh_filter).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Refreshing from the action popup leaves the popup open.
                            setRefreshing(true);
                        }
                    });

            actionMenuView.findViewById(R.id.btn_save_filter).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionPopup.dismiss();
                            saveMailbox(false);
                        }
                    });

            actionMenuView.findViewById(R.id.btn_rename_filter).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionPopup.dismiss();
                            showRenameDialog();
                        }
                    });
        }

        return root;
    }

    /**
     * saveReceiver is registered from onCreate until here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(saveReceiver);
    }

    /**
     * The progress spinner is hidden before the view goes away.
     */
    @Override
    public void onDestroyView() {
        AppHelper.hideProgressSpinner(getActivity());

        super.onDestroyView();
    }

    /**
     * Stopping the receiver, the timer and the tips here pairs with onResume, which starts all
     * three again.
     */
    @Override
    public void onPause() {
        // Make sure to remove the receiver
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        // Setting listIdle also stops a run already under way from posting itself again.
        listIdle = true;
        if (refreshHandler != null && refreshRunnable != null)
            refreshHandler.removeCallbacks(refreshRunnable);

        if (draftList)
            draftActions.stopScheduling();
        else if (outboxList)
            outboxActions.stopScheduling();
        else
            inboxActions.stopScheduling();
    }

    /**
     * The adapter is attached again and the toolbar menu cleared on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        messageAdapter.attach(getActivity(), this);
        clearMenu();
        listView.refreshLayout = refreshLayout;

        // Listen for various sync activities
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("com.branezo.inky_secure.VIEW_UPDATE_REQUEST");
        syncFilter.addAction("com.branezo.inky_secure.MESSAGES_UPDATED");
        syncFilter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
        syncFilter.addAction("com.branezo.inky_secure.NEW_MAIL_UPDATED");
        syncFilter.addAction(MessageBroadcast.serviceResponseAction);
        syncFilter.addAction(FolderSettingsFragment.ACTION_FOLDER_SETTINGS_UPDATED);
        syncFilter.addAction("com.branezo.inky_secure.ALL_TAGS_UPDATED");
        // The receiver is registered before the requests below, so the broadcasts this method
        // sends reach this list too.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, syncFilter);

        sendViewUpdateRequest(); // Update if reachable and necessary

        // A dirty pool makes the list announce MESSAGES_UPDATED, which syncReceiver turns into
        // refreshList.
        if (MessagePool.isDirty(coreNamespace)) {
            Intent broadcast = new Intent("com.branezo.inky_secure.MESSAGES_UPDATED");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                    sendBroadcast(broadcast);
        }

        // listIdle must be false before the first run below, or the timer would not post itself
        // again.
        listIdle = false;

        // List view model
        if (!draftList && !outboxList) {
            // Set timer to repeatedly update relative times
            if (refreshHandler == null)
                refreshHandler = new Handler();
            // Runs now and then every 60000 ms, once a minute, while the list is not idle. onPause
            // sets listIdle and removes the pending run.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // Check once per minute
                    if (!listIdle) {
                        refreshVisibleRows();
                        refreshHandler.postDelayed(this, 60000);
                    }
                }
            };
            refreshRunnable.run();

            // A mode that was open before recreation reopens here once, and the menu is fitted to
            // the restored selection.
            if (multiSelectPending) {
                actionMode =
                        ((AppCompatActivity) getActivity()).
                                startSupportActionMode(MessageListFragment.this);
                refreshLayout.setEnabled(false);
                multiSelectPending = false;
                updateActionMenu();
            }
        } else
            populateOutgoingList();

        // Consume request as we've resumed
        if (refreshRequested) {
            // The flag is cleared before sending, so each setRefreshRequested call leads to one
            // request.
            refreshRequested = false;

            sendSearchRequest(true);
        }

        if (draftList)
            draftActions.scheduleTips();
        else if (outboxList)
            outboxActions.scheduleTips();
        else
            inboxActions.scheduleTips();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(getResources().getColor(R.color.background_card_light));
    }

    /**
     * Runs after the view is rebuilt: reloads the tokens, matches the search bar to searchActive,
     * and pushes the search text, or an empty search, to the core view.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore token list
        tokenItems.clear();
        loadSearchTokens();
        refreshSearchTokens();

        updateFilterVisibility();

        // Update the UI as necessary
        if (searchBar != null && searchInput != null) {
            searchBar.setVisibility(searchActive ? View.VISIBLE : View.GONE);
            // With the watcher attached, this setText applies the search too; the explicit call
            // below also covers lists without a watcher.
            searchInput.setText(searchActive ? (searchText != null ? searchText : "") : "");
        }

        // Reapply search data
        if (searchActive)
            applySearchFilter(searchText);
        else
            applySearchFilter(null);
    }

    /**
     * Checks if the fragment is associated with one of the account's views
     * @return Whether the fragment has a custom tag list
     */
    public boolean isFolderView() {
        return mailbox == null && accountUuid != null && folderUuid != null;
    }

    /**
     * Request a configuration for the current folder
     */
    public void openTokenEditor() {
        // Only account folders open the editor. The InitialTokens extra, taken from the token
        // view's current tokens, is included only when the account is still known.
        if(accountUuid != null && folderUuid != null) {
            Intent tokenIntent = new Intent(Constants.tokenEditorAction);

            // Send the list of tokens to the eventual recipient
            if(UserProfile.getAccounts().containsKey(accountUuid)) {
                ArrayList<String> tokens = new ArrayList<String>();

                for(String token : tokenScrollView.getTokens())
                    tokens.add(token);

                // Open the token editor with the active filter fields
                tokenIntent.putExtra("InitialTokens", tokens);
            }

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(tokenIntent);
        } else
            AppHelper.showToastRes(getContext(), R.string.str_add_tag_no_account, false);
    }

    /**
     * Reset all filter values for the current view
     */
    public void resetFilters() {
        // searchTokens is nulled first, or loadSearchTokens would skip, and the token view is
        // cleared before the load, so the defaults are drawn fresh.
        groupingBasis = null;
        sortCriteria = null;
        searchTokens = null;

        if(tokenScrollView != null)
            tokenScrollView.clearTokens();

        loadSearchTokens();
        updateFilterVisibility();
        sendSearchRequest(true);
    }

    /**
     * Send out user request to rename mailbox
     */
    public void showRenameDialog() {
        /// Change message based on mailbox vs folder
        String message = getString(mailbox != null ? R.string.str_rename_mailbox_msg :
                R.string.str_action_create_tag_filter);

        // The entered text comes back under EditText with Constants.mailboxRenameRequest; the
        // prompt differs between mailboxes and folders.
        DialogActivity.showOptionsDialog(inboxPage, this, Constants.mailboxRenameRequest,
                message, getString(R.string.str_rename_mailbox_hint), null,
                getString(R.string.str_action_ok), getString(R.string.str_btn_cancel), false,
                true);
    }

    /**
     * Clear the modified filter values without sending a new request
     */
    public void clearFilters() {
        sortCriteria = null;
        groupingBasis = null;
        searchTokens = null;
        updateFilterVisibility();
    }
}
