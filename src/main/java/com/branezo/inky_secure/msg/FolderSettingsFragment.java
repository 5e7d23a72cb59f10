/*
 * Shows and edits one folder's settings: a message limit, a basis and a criterion chosen from
 * spinners, and an optional message count. setFolder names the account and folder, and
 * onCreateView builds both spinners. refreshFields runs on resume, on view-state restore and on a
 * settings-changed broadcast, and copies the FolderItem values into the widgets. A user edit
 * writes the new value to the FolderItem, stores it in shared preferences under a key built from
 * setting kind, account uuid and folder uuid, and notifies the SettingsListener. A local broadcast
 * receiver, registered from onResume to onPause, keeps the count text current.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.BasisOption;
import com.branezo.inky_secure.core.CriterionOption;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.helper.OptionItem;
import com.branezo.inky_secure.helper.SpinnerKeyAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment that provides view for settings for an individual drawer menu folder item.
 */
public class FolderSettingsFragment extends Fragment {

    /** True to show the message count. */
    public boolean showMessageCount;
    /** True when the folder's settings differ from the saved ones. */
    public boolean dirty;

    /** The activity. */
    private Activity activity;

    /** Defines the broadcast action for updated folder settings. */
    public static String ACTION_FOLDER_SETTINGS_UPDATED =
            "com.branezo.inky_secure.FOLDER_SETTINGS_UPDATED";

    /** The message count view. */
    TextView countView;

    /** The message count container view. */
    private View countContainer;

    /** The basis spinner. */
    private Spinner basisSpinner;

    /** The criterion spinner. */
    private Spinner criterionSpinner;

    /** The rootView. */
    private View rootView;

    /** The account uuid. */
    String accountUuid;

    /** The folder uuid. */
    String folderUuid;

    /** Settings listener. */
    private SettingsListener listener;

    /** Basis adapter. */
    private SpinnerKeyAdapter basisAdapter;

    /** Criterion adapter. */
    private SpinnerKeyAdapter criterionAdapter;

    /** The limit edit. */
    EditText limitEdit;

    /** The watcher attached to the limit edit. */
    private TextWatcher limitWatcher;

    /** BroadcastReceiver to handle incoming broadcast intents. */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Count updates show the "MessageCount" extra, or 0 when it is absent; the
            // settings-changed action reloads all fields from the folder item.
            if (Constants.messageCountUpdateAction.equals(intent.getAction())) {
                if (countView != null)
                    countView.setText(Integer.toString(intent.getIntExtra(
                            "MessageCount", 0)));
            } else if ("com.branezo.inky_secure.SETTINGS_CHANGED".equals(intent.getAction()))
                refreshFields();
        }
    };

    /** The last basis selected. */
    int lastBasisIndex;

    /** The last criterion selected. */
    int lastCriterionIndex;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The stored activity supplies the preferences, the broadcast manager and the spinner
        // adapters' context.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restoreState runs here, in onCreateView and in onViewStateRestored. With a null bundle
        // it changes nothing, so values given by setFolder stay.
        restoreState(savedInstanceState);
    }

    /**
     * Restore state from bundle.
     * @param savedInstanceState the saved instance state
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.accountUuid = savedInstanceState.getString("AccountUUID");
            this.folderUuid = savedInstanceState.getString("FolderUUID");
            this.showMessageCount = savedInstanceState.getBoolean("ShowMsgCount");
            this.lastBasisIndex = savedInstanceState.getInt("LastBasisIndex");
            this.lastCriterionIndex = savedInstanceState
                    .getInt("LastCriterionIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        this.rootView = inflater.inflate(R.layout.folder_settings_fragment, container, false);

        this.basisSpinner = (Spinner) this.rootView.findViewById(R.id.basisSpinner);
        this.criterionSpinner = (Spinner) this.rootView.findViewById(R.id.criterionSpinner);

        // Both adapters must exist before refreshFields, which looks up positions in them.
        this.populateBasisSpinner();
        this.populateCriterionSpinner();

        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // In dual-pane mode the menu lives on the secondary toolbar, otherwise on the primary one.
        final Menu menu = (InboxPage.isDualPane() ? InboxPage.getSecondaryToolbar()
                : InboxPage.getPrimaryToolbar()).getMenu();
        if (menu != null)
            menu.clear();

        // unregister receiver
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Empties the toolbar menu on resume, as onPause does on leaving.
        this.clearMenu();

        // register receiver
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.messageCountUpdateAction);
        filter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
        // Registered here and unregistered in onPause, so broadcasts reach the fragment only while
        // it is resumed.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(receiver, filter);

        this.refreshFields();
    }

    /** Save fragment state to bundle. */
    public void saveState(Bundle savedInstanceState) {
        // These keys must match the ones read in restoreState.
        savedInstanceState.putString("AccountUUID", this.accountUuid);
        savedInstanceState.putString("FolderUUID", this.folderUuid);
        savedInstanceState.putBoolean("ShowMsgCount", this.showMessageCount);

        savedInstanceState.putInt("LastBasisIndex", this.lastBasisIndex);
        savedInstanceState.putInt("LastCriterionIndex",
                this.lastCriterionIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
        // Refreshes after restoring, so the widgets show the restored folder's values once the
        // views have their state.
        this.refreshFields();
    }

    /**
     * Hides all current menu items.
     */
    private void clearMenu() {
        final Menu menu = (InboxPage.isDualPane() ? InboxPage.getSecondaryToolbar()
                : InboxPage.getPrimaryToolbar()).getMenu();

        if (menu != null)
            menu.clear();
    }

    /**
     * Refreshes the settings in the fragment.
     */
    public void refreshFields() {

        // Returns without touching the widgets when no folder is set, the account is unknown, the
        // folder is missing from the account's folders map, or getFolder gives null.
        if (this.accountUuid == null || this.folderUuid == null)
            return;

        final FolderManager folderManager = UserProfile.getAccounts().get(this.accountUuid);

        if (folderManager == null || !folderManager.folders.containsKey(this.folderUuid))
            return;

        final FolderItem folderItem = folderManager.getFolder(this.folderUuid);

        if (folderItem == null)
            return;

        this.limitEdit = (EditText) this.rootView.findViewById(R.id.perMailboxLimit_Edit);
        // The old watcher is removed before the text is set. This keeps loading the stored count
        // from triggering saveLimit, and stops repeated refreshes from stacking watchers.
        if (this.limitWatcher != null)
            this.limitEdit.removeTextChangedListener(this.limitWatcher);

        // A stored count of 0 shows as an empty field, and an empty field saves 0.
        if (folderItem.count == 0)
            this.limitEdit.getText().clear();
        else
            this.limitEdit.setText(Integer.toString(folderItem.count));
        this.limitWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable s) {
                // when edited update the folder item count
                int value = 0;

                if (s.length() == 0)
                    value = 0;
                else
                    try {
                        // Values above 10000 are capped, and text that does not parse as an int,
                        // such as a number beyond the int range, becomes 10000. Writing the capped
                        // text re-enters this watcher. Typing 12000 sets "10000", the nested call
                        // saves 10000, and then this call saves 10000 again.
                        value = Integer.parseInt(s.toString());
                        if (value > 10000) {
                            value = 10000;
                            limitEdit.setText(Integer.toString(value));
                        }
                    } catch (final NumberFormatException ex) {
                        value = 10000;
                        limitEdit.setText(Integer.toString(value));
                    }

                saveLimit(value);
            }
        };
        this.limitEdit.addTextChangedListener(this.limitWatcher);

        // countView is looked up again on each refresh; the receiver skips count updates while it
        // is still null.
        this.countView = (TextView) this.rootView.findViewById(R.id.messageCountCaption);
        this.countContainer = this.rootView.findViewById(R.id.messageCountCaptionContainer);
        this.countContainer.setVisibility(this.showMessageCount ? View.VISIBLE : View.GONE);

        int index = this.findPosition(folderItem.parentUuid, this.basisAdapter);
        // lastBasisIndex is set before setSelection, so the spinner listener sees the same
        // position and does not save the loaded value back.
        this.lastBasisIndex = index;
        this.basisSpinner.setSelection(index);

        index = this.findPosition(folderItem.sourceUuid, this.criterionAdapter);
        // Same order for the criterion spinner, for the same reason.
        this.lastCriterionIndex = index;
        this.criterionSpinner.setSelection(index);
    }

    /**
     * Saves the limit value.
     * @param count the max number of messages to load at a time
     */
    private void saveLimit(int count) {
        if (this.accountUuid == null || this.folderUuid == null)
            return;

        final FolderManager folderManager = UserProfile.getAccounts().get(this.accountUuid);

        if (folderManager == null || !folderManager.folders.containsKey(this.folderUuid))
            return;

        final FolderItem folderItem = folderManager.getFolder(this.folderUuid);

        if (folderItem == null)
            return;

        // The in-memory item is updated first, then persisted; apply writes asynchronously before
        // the listener hears the new limit.
        folderItem.count = count;
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(
                Constants.preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final String key = Constants.folderSettingKey + ":" + Constants.limitKey + ":"
                + this.accountUuid + ":" + this.folderUuid;
        editor.putInt(key, count);
        editor.apply();
        // Notify the current folder limit changed
        if (this.listener != null)
            this.listener.onLimitChanged(count);
    }

    /**
     * Saves the basis.
     * @param uuid the basis uuid
     */
    private void saveBasis(String uuid) {
        // Unlike saveLimit, this does not look up the folder; the spinner listener has already
        // checked it and set parentUuid.
        if (this.accountUuid == null || this.folderUuid == null)
            return;

        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(
                Constants.preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key has the form folderSettingKey:basisKey:<account uuid>:<folder uuid>, and the
        // basis uuid is stored as a string.
        final String key = Constants.folderSettingKey + ":" + Constants.basisKey + ":"
                + this.accountUuid + ":" + this.folderUuid;
        editor.putString(key, uuid);
        editor.apply();
        // Notify the current folder basis changed
        if (this.listener != null)
            this.listener.onBasisChanged(uuid);
    }

    /**
     * Populates the basis spinner.
     */
    private void populateBasisSpinner() {
        final LinkedHashMap<String, BasisOption> optionsMap = CoreView.getBasisOptions();
        final ArrayList<OptionItem> optionsList = new ArrayList<OptionItem>();
        // Only enabled basis options are listed, in the map's iteration order; each label is the
        // string resource held in the option's height field.
        for (final Map.Entry<String, BasisOption> entry : optionsMap.entrySet())
            if (entry.getValue().enabled)
                optionsList.add(new OptionItem(entry.getKey(),
                        this.getString(entry.getValue().height), entry.getValue().enabled));
        this.basisAdapter = new SpinnerKeyAdapter(this.activity, R.layout.apptabs_simple_spinner_item,
                optionsList);
        this.basisAdapter.setDropDownViewResource(R.layout.apptabs_simple_spinner_dropdown_item);
        this.basisSpinner.setAdapter(this.basisAdapter);

        this.basisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                final String key = ((OptionItem) arg0.getAdapter().getItem(position)).getKey();

                // A selection equal to the last index is ignored, which covers the callback the
                // spinner sends for the position refreshFields set.
                if (position == lastBasisIndex || accountUuid == null || folderUuid == null)
                    return;

                final FolderManager folderManager = UserProfile.getAccounts().get(accountUuid);

                if (folderManager == null || !folderManager.folders.containsKey(folderUuid))
                    return;

                final FolderItem folderItem = folderManager.getFolder(folderUuid);

                if (folderItem == null)
                    return;

                // parentUuid holds the basis key, which findPosition matches back to a position in
                // refreshFields.
                folderItem.parentUuid = key;
                lastBasisIndex = position;
                // Save basis
                saveBasis(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    /**
     * Saves the criterion.
     * @param uuid the criterion uuid
     */
    private void saveCriterion(String uuid) {
        if (this.accountUuid == null || this.folderUuid == null)
            return;

        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(
                Constants.preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The criterion key has the same form as the basis key, with criteriaKey in place of
        // basisKey.
        final String key = Constants.folderSettingKey + ":" + Constants.criteriaKey + ":"
                + this.accountUuid + ":" + this.folderUuid;
        editor.putString(key, uuid);
        editor.apply();
        // Notify the current folder criterion changed
        if (this.listener != null)
            this.listener.onCriterionChanged(uuid);
    }

    /**
     * Populates the criterion spinner.
     */
    private void populateCriterionSpinner() {
        final LinkedHashMap<String, CriterionOption> optionsMap = CoreView
                .getCriterionOptions();
        final ArrayList<OptionItem> optionsList = new ArrayList<OptionItem>();
        // Unlike the basis list, every criterion option is listed, each with its enabled flag
        // passed to the item.
        for (final Map.Entry<String, CriterionOption> entry : optionsMap.entrySet())
            optionsList.add(new OptionItem(entry.getKey(),
                    this.getString(entry.getValue().height), entry.getValue().enabled));
        this.criterionAdapter = new SpinnerKeyAdapter(this.activity, R.layout.apptabs_simple_spinner_item,
                optionsList);
        this.criterionAdapter.setDropDownViewResource(R.layout.apptabs_simple_spinner_dropdown_item);
        this.criterionSpinner.setAdapter(this.criterionAdapter);

        this.criterionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                final String key = ((OptionItem) arg0.getAdapter().getItem(position)).getKey();

                // Same guard as the basis listener; here sourceUuid receives the criterion key.
                if (position == lastCriterionIndex || accountUuid == null || folderUuid == null)
                    return;

                final FolderManager folderManager = UserProfile.getAccounts().get(accountUuid);

                if (folderManager == null || !folderManager.folders.containsKey(folderUuid))
                    return;

                final FolderItem folderItem = folderManager.getFolder(folderUuid);

                if (folderItem == null)
                    return;

                folderItem.sourceUuid = key;
                lastCriterionIndex = position;
                // Save criterion
                saveCriterion(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    /**
     * Find the position of the requested uuid in the given adapter.
     * @param uuid the uuid
     * @param adapter the adapter
     * @return the position
     */
    private int findPosition(String uuid, SpinnerKeyAdapter adapter) {
        // A null uuid, or one not among the adapter's keys, selects position 0, the first option.
        if (uuid == null)
            return 0;

        for (int i = 0; i < adapter.getCount(); i++)
            if (uuid.equals(adapter.getItem(i).getKey()))
                return i;

        return 0;
    }

    /**
     * Sets the settings listener.
     * @param settingsListener the settings listener
     */
    public void setListener(SettingsListener settingsListener) {
        this.listener = settingsListener;
    }

    /**
     * Sets the account uuid and folder uuid.
     * @param accountUuid the account uuid
     * @param folderUuid the folder uuid
     */
    public void setFolder(String accountUuid, String folderUuid) {
        this.accountUuid = accountUuid;
        // refreshFields can fill nothing until both are set; saveState then keeps them across
        // recreation.
        this.folderUuid = folderUuid;
    }

}
