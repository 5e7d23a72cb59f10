/*
 * Shows and edits the settings of one mail account, picked by accountId and looked up in
 * UserProfile's account map each time it is needed, so no account object is kept between calls.
 * onCreateView finds the views and wires each row to a click handler, then updateViews copies the
 * account's cached fields into them. Dialogs and editors report back through onActivityResult,
 * which is keyed by the request codes below. That method sends requests to InkyInterfaceService
 * and updates the cached account fields so the views stay in step. The account id outlives
 * recreation as "UUID" in the saved bundle, and the host activity must implement
 * AccountSettingsListener.
 */
package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ProfileState;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.flurry.android.FlurryAgent;

public class AccountSettingsFragment extends Fragment
{
    @SuppressWarnings("unused") private static final String
            LOG_TAG = "AccountSettingsFragment";

    private ImageView iconView;
    private ImageView colorView;
    private TextView emailView;
    private TextView fullNameView;

    /**
     * Key into UserProfile.getAccounts(). It stays null until setAccount or restoreState assigns
     * it, and while it is null getAccount returns null, so every save and every result handler
     * does nothing.
     */
    String accountId;
    Switch incomingSwitch;
    TextView incomingStatusView;
    Switch outgoingSwitch;
    TextView outgoingStatusView;
    CheckBox enabledCheck;
    CheckBox optionCheckOne;
    CheckBox optionCheckTwo;
    CheckBox optionCheckThree;

    /**
     * onActivityResult compares requestCode with these values, so they must stay distinct from
     * each other. A code that matches none of them goes to the superclass.
     */
    static int requestRemoveAccount = 1;
    static int requestIconUpdate = 2;
    static int requestColorUpdate = 3;
    static int requestPasswordUpdate = 4;
    static int requestSignatureUpdate = 5;
    static int requestServerUpdate = 6;
    static int requestFullNameUpdate = 7;

    /**
     * Assigned in onAttach and used only to report a confirmed account removal.
     */
    private AccountSettingsListener listener;

    /**
     * A host activity that does not implement AccountSettingsListener fails here with a
     * ClassCastException naming that activity, rather than failing later at removal time.
     */
    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (AccountSettingsListener) activity;
        }
        catch(final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() +
                    " must implement AccountSettingsListener");
        }
    }

    /**
     * Sends an Integer SAVE_SETTING request whose dotted path is built from the account id and
     * key; for example, id "abc" with key "incoming.port" gives "accounts.abc.incoming.port".
     * Nothing is sent when getAccount finds no account.
     */
    private void saveIntSetting(String key, int value)
    {
        final FolderManager account = getAccount();
        if(account != null)
        {
            final String dottedPath = "accounts." + accountId + '.' + key;
            final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType",
                    com.branezo.inky_secure.ServiceRequest.SAVE_SETTING);
            intent.putExtra("ValueType", "Integer");
            intent.putExtra("DottedPath", dottedPath);
            intent.putExtra("Value", value);
            getActivity().startService(intent);
        }
    }

    /**
     * Same request as saveIntSetting, but tagged as a String value, which may be null.
     */
    private void saveStringSetting(String key, String value)
    {
        final FolderManager account = getAccount();
        if(account != null)
        {
            final String dottedPath = "accounts." + accountId + '.' + key;
            final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType",
                    com.branezo.inky_secure.ServiceRequest.SAVE_SETTING);
            intent.putExtra("ValueType", "String");
            intent.putExtra("DottedPath", dottedPath);
            intent.putExtra("Value", value);
            getActivity().startService(intent);
        }
    }

    /**
     * Returns null and logs an error both when the id is null and when the map has no entry for
     * it. Callers must check for null before they touch any account field.
     */
    public final FolderManager getAccount()
    {
        FolderManager account = null;
        if(accountId == null)
            Log.e(LOG_TAG, "Null account ID");
        else if(!UserProfile.getAccounts().containsKey(accountId))
        {
            Log.e(LOG_TAG, "Null account for id: " + accountId);
        }
        else
        {
            account = UserProfile.getAccounts().get(accountId);
        }

        return(account);
    }

    /**
     * Each view is checked for null because the views stay null until onCreateView assigns them,
     * while setAccount and onViewStateRestored can call this method.
     */
    private void updateViews()
    {
        final FolderManager account = getAccount();
        if(account != null)
        {
            if(outgoingSwitch != null)
            {
                // A switch is on only when its identity is neither locked nor default. Its status
                // text shows the premium-only string in exactly the opposite case, so a default
                // identity gives a switch that is off plus the premium_only text.
                outgoingSwitch.setChecked(
                        !account.secondaryIdentity.isLocked &&
                                !account.secondaryIdentity.isDefault);
            }
            if(outgoingStatusView != null)
            {
                outgoingStatusView.setText(getString(
                        account.secondaryIdentity.isDefault ||
                                account.secondaryIdentity.isLocked ?
                                R.string.premium_only : R.string.managed_by_profile));
            }
            if(incomingSwitch != null)
            {
                incomingSwitch.setChecked(
                        !account.primaryIdentity.isLocked &&
                                !account.primaryIdentity.isDefault);
            }
            if(incomingStatusView != null)
            {
                incomingStatusView.setText(getString(
                        account.primaryIdentity.isDefault ||
                                account.primaryIdentity.isLocked ?
                                R.string.incoming_premium_only : R.string.incoming_managed_by_profile));
            }
            if(fullNameView != null)
            {
                final String fullName = account.secondaryIdentity.name;
                // When the name is null or empty, the template is filled with the
                // label_sender_and_footer string instead of the name.
                if(fullName != null && fullName.length() > 0)
                    fullNameView.setText(getString(R.string.full_name_template, fullName));
                else
                {
                    fullNameView.setText(getString(R.string.full_name_template,
                            getString(R.string.label_sender_and_footer)));
                }
            }
            if(iconView != null)
            {
                // account.totalCount serves as the icon's drawable resource id and sortOrder as
                // its tint colour. onActivityResult writes to these same two fields after an icon
                // or colour change.
                iconView.setImageResource(account.totalCount);
                iconView.setColorFilter(account.sortOrder);
            }
            if(colorView != null)
            {
                colorView.setBackgroundColor(account.sortOrder);
            }
            if(enabledCheck != null)
            {
                enabledCheck.setChecked(account.visible);
            }
            if(optionCheckOne != null)
            {
                optionCheckOne.setChecked(account.secondaryIdentity.signByDefault);
            }
            if(optionCheckTwo != null)
            {
                optionCheckTwo.setChecked(account.secondaryIdentity.encryptByDefault);
            }
            if(optionCheckThree != null)
            {
                optionCheckThree.setChecked(account.dirty);
            }
            if(emailView != null)
            {
                emailView.setText(account.label);
            }
        }
    }

    /**
     * Writes the id under "UUID", which is the key restoreState reads. Nothing is written while
     * the id is null.
     */
    public void saveState(Bundle state)
    {
        if(accountId != null)
        {
            state.putString("UUID", accountId);
        }
    }
    
    /**
     * The views are refreshed now only if the fragment is added. Otherwise the updateViews call at
     * the end of onCreateView shows the new account.
     */
    public void setAccount(final String accountId)
    {
        this.accountId = accountId;
        if(isAdded())
            updateViews();
    }

    /**
     * A null bundle or a missing key leaves accountId unchanged, so an id given earlier through
     * setAccount is kept.
     */
    public void restoreState(Bundle state)
    {
        if(state != null && state.containsKey("UUID"))
            accountId = state.getString("UUID");
    }

    /**
     * The id is restored before the views are built, so the updateViews call at the end can
     * resolve the account.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        restoreState(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);

        emailView = (TextView) rootView.findViewById(R.id.email);

        incomingSwitch = (Switch) rootView.findViewById(R.id.incoming_switch);
        incomingStatusView = (TextView) rootView.findViewById(R.id.incoming_status);
        outgoingSwitch = (Switch) rootView.findViewById(R.id.outgoing_switch);
        outgoingStatusView = (TextView) rootView.findViewById(R.id.outgoing_status);

        final View incomingBox = rootView.findViewById(R.id.incoming_box);
        // Most rows build a fresh helper listener, bound to this fragment, on every click and
        // forward the click to it.
        incomingBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new InboundToggleListener(AccountSettingsFragment.this).onClick(v);
            }
        });
        // Unlike the other rows, the outgoing box keeps a single OutboundToggleListener instance
        // that is created here.
        rootView.findViewById(R.id.outgoing_box).setOnClickListener(new OutboundToggleListener(this));

        final View confirmFrom = rootView.findViewById(R.id.confirm_from);
        confirmFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new FullNameDialogListener(AccountSettingsFragment.this).onClick(v);
            }
        });
        fullNameView = (TextView) rootView.findViewById(R.id.full_name);

        final View editSignature = rootView.findViewById(R.id.edit_signature);
        editSignature.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new WebViewDialogListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        iconView = (ImageView) rootView.findViewById(R.id.account_icon_view);
        final RelativeLayout accountIcon =
                (RelativeLayout) rootView.findViewById(R.id.edit_icon);
        accountIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new IconSelectionListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        colorView = (ImageView) rootView.findViewById(R.id.account_color_view);
        final RelativeLayout accountColor =
                (RelativeLayout) rootView.findViewById(R.id.edit_color);
        accountColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new ColorSelectionListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        final RelativeLayout editPassword = (RelativeLayout)
                rootView.findViewById(R.id.edit_password);
        editPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PasswordDialogListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        final RelativeLayout editServer = (RelativeLayout)
                rootView.findViewById(R.id.edit_server);
        editServer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The editor is prefilled from the account, and its result returns under
                // requestServerUpdate.
                new ManualSettingsListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        enabledCheck = (CheckBox) rootView.findViewById(R.id.enabled_checkbox);
        final RelativeLayout enabled = (RelativeLayout) rootView.findViewById(R.id.enabled_box);
        enabled.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new ShowInUnifiedToggleListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        optionCheckThree = (CheckBox) rootView.findViewById(R.id.option_checkbox_three);
        final RelativeLayout optThree =
                (RelativeLayout) rootView.findViewById(R.id.option_box_three);
        optThree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new EncryptedNotificationsToggleListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        optionCheckOne = (CheckBox) rootView.findViewById(R.id.option_checkbox_one);
        final RelativeLayout optOne =
                (RelativeLayout) rootView.findViewById(R.id.option_box_one);
        optOne.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new SignByDefaultToggleListener(AccountSettingsFragment.this).onClick(v);
            }
        });
        optionCheckTwo = (CheckBox) rootView.findViewById(R.id.option_checkbox_two);
        final RelativeLayout optTwo =
                (RelativeLayout) rootView.findViewById(R.id.option_box_two);
        optTwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new EncryptByDefaultToggleListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        final RelativeLayout certificates =
                (RelativeLayout) rootView.findViewById(R.id.certificate_checker);
        certificates.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The certificate screen receives the account id as "UUID", and that id may still
                // be null.
                final Intent intent = new Intent(getActivity(), CertificateInfoActivity.class);
                intent.putExtra("UUID", accountId);
                startActivity(intent);
            }
        });

        final RelativeLayout removeAccount =
                (RelativeLayout) rootView.findViewById(R.id.remove_account);
        removeAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new RemoveAccountListener(AccountSettingsFragment.this).onClick(v);
            }
        });

        final RelativeLayout addAlias =
                (RelativeLayout) rootView.findViewById(R.id.add_alias);
        addAlias.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent intent = new Intent(getActivity(), AliasItemEditorActivity.class);
                // Started from the activity, not the fragment, so the result goes to the
                // activity's onActivityResult, which adds the alias and sends the list.
                getActivity().startActivityForResult(intent,
                        com.branezo.inky_secure.Constants.aliasEditorRequest);
            }
        });
        rootView.findViewById(R.id.edit_aliases).setOnClickListener(new AliasEditorLaunchListener(this));

        // Runs after every view field is assigned, so each null-checked branch in updateViews can
        // fill its view.
        updateViews();

        return(rootView);
    }

    /**
     * Restoring here as well makes accountId available before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);
        saveState(state);
    }

    /**
     * The framework first restores each widget's own state, and updateViews then overwrites it
     * with the account's current values.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
        updateViews();
    }

    /**
     * Only RESULT_OK results are handled. A cancelled result does nothing, even for request codes
     * this fragment does not own. Dialog results carry a "Selection" extra, and only "Positive"
     * leads to any action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == requestRemoveAccount)
            {
                String answer = data.getStringExtra("Selection");
                if("Positive".equals(answer) && getAccount() != null)
                {
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.REMOVE_ACCOUNT);
                    intent.putExtra("UUID", accountId);
                    getActivity().startService(intent);
                    // The service is asked to remove the account first, and then the host is told,
                    // with the same id.
                    listener.onAccountRemoved(accountId);
                }
            }
            else if(requestCode == requestFullNameUpdate)
            {
                String answer = data.getStringExtra("Selection");
                if("Positive".equals(answer) && getAccount() != null)
                {
                    // The new name from "EditText" is written into the cached identity and shown
                    // in the view straight away, without waiting for the service. A FlurryAgent
                    // event then records the edit.
                    String wrapUp = data.getStringExtra("EditText");
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.SEND_ACCOUNT_FULLNAME_UPDATE);
                    intent.putExtra("AccountUUID", accountId);
                    intent.putExtra("FullName", wrapUp);
                    UserProfile.getAccounts().get(accountId).secondaryIdentity.name = wrapUp;
                    getActivity().startService(intent);
                    fullNameView.setText(getString(R.string.full_name_template, wrapUp));
                    FlurryAgent.logEvent("Full_Name_Edited");
                }
            }
            else if(requestCode == requestIconUpdate)
            {
                // The service receives the icon's resource name, while the view and the cache
                // receive its resource id.
                FolderManager account = getAccount();
                if(account != null)
                {
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.ACCOUNT_ICON_UPDATE);
                    intent.putExtra("UUID", accountId);
                    intent.putExtra("IconName", data.getStringExtra("IconResourceName"));
                    getActivity().startService(intent);
                    // A missing "IconResourceId" extra yields 0. The id is cached like the name.
                    int resId = data.getIntExtra("IconResourceId", 0);
                    iconView.setImageResource(resId);
                    account.totalCount = resId;
                }
            }
            else if(requestCode == requestColorUpdate)
            {
                FolderManager account = getAccount();
                if(account != null)
                {
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.ACCOUNT_COLOR_UPDATE);
                    intent.putExtra("UUID", accountId);
                    intent.putExtra("ColorName", data.getStringExtra("ColorResourceName"));
                    getActivity().startService(intent);
                    // The value is applied directly as a color to both views, not resolved as a
                    // resource, and cached for later calls to updateViews.
                    int resId = data.getIntExtra("ColorResourceId", 0);
                    colorView.setBackgroundColor(resId);
                    iconView.setColorFilter(resId);
                    account.sortOrder = resId;
                }
            }
            else if(requestCode == requestPasswordUpdate)
            {
                String answer = data.getStringExtra("Selection");
                if("Positive".equals(answer) && getAccount() != null)
                {
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.ACCOUNT_PASSWORD_UPDATE);
                    intent.putExtra("UUID", accountId);
                    // A single "EditText" value is sent as both the inbound password and the
                    // outbound password.
                    intent.putExtra("InboundPassword", data.getStringExtra("EditText"));
                    intent.putExtra("OutboundPassword", data.getStringExtra("EditText"));
                    getActivity().startService(intent);
                }
            }
            else if(requestCode == requestSignatureUpdate)
            {
                String answer = data.getStringExtra("Selection");
                if("Positive".equals(answer) && getAccount() != null)
                {
                    // The signature HTML from "WebEditorText" is sent to the service and also
                    // stored in the cached identity.
                    final String siggy = data.getStringExtra("WebEditorText");
                    final Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType",
                            com.branezo.inky_secure.ServiceRequest.SEND_ACCOUNT_SIGNATURE_UPDATE);
                    intent.putExtra("AccountUUID", accountId);
                    intent.putExtra("SignatureHtml", siggy);
                    getActivity().startService(intent);
                    UserProfile.getAccounts().get(accountId).secondaryIdentity.signature = siggy;
                }
            }
            else if(requestCode == requestServerUpdate)
            {
                // Each field is saved only when it differs from its cached value. in.token and
                // out.token cache the server, userName caches the port text, and hostName caches
                // the user name, as the comparisons below show.
                final FolderManager account = getAccount();
                if(account != null)
                {
                    final ProfileState out = account.secondaryIdentity;
                    final ProfileState in = account.primaryIdentity;

                    final String incServer = data.getStringExtra("IncServer");
                    if(!in.token.equals(incServer))
                    {
                        saveStringSetting("incoming.server", incServer);
                        in.token = incServer;
                    }
                    final String incPort = data.getStringExtra("IncPort");
                    if(!in.userName.equals(incPort))
                    {
                        int port;
                        // Port text without digits saves 0; otherwise its first number is saved, so
                        // "25, 587" saves 25. The cache keeps "" for both empty and "0". So "993" is
                        // saved as 993 and cached as "993", while "0" is saved as 0 and cached as "".
                        if(incPort.replaceAll("\\D", "").isEmpty())
                            port = 0;
                        else
                        {
                            try
                            {
                                // A number too large for int throws NumberFormatException and is
                                // saved as 0; for example, "99999999999" saves 0.
                                port = Integer.valueOf(incPort.replaceAll("^\\D+", "").split("\\D+")[0]);
                            }
                            catch(NumberFormatException e)
                            {
                                port = 0;
                            }
                        }
                        saveIntSetting("incoming.port", port);
                        in.userName = (incPort.isEmpty() || "0".equals(incPort) ? "" : incPort);
                    }
                    final String incUser = data.getStringExtra("IncUser");
                    if(!in.hostName.equals(incUser))
                    {
                        saveStringSetting("incoming.user", incUser);
                        in.hostName = incUser;
                    }
                    final String incPass = data.getStringExtra("IncPass");
                    // An empty password field sends nothing, so the stored password is left as it
                    // was. Passwords are never cached on the identity.
                    if(!incPass.isEmpty())
                        saveStringSetting("incoming.password", incPass);

                    final String outServer = data.getStringExtra("OutServer");
                    if(!out.token.equals(outServer))
                    {
                        saveStringSetting("outgoing.server", outServer);
                        out.token = outServer;
                    }
                    final String outPort = data.getStringExtra("OutPort");
                    if(!out.userName.equals(outPort))
                    {
                        int port;
                        // The outgoing port is parsed, saved and cached by the same rules as the
                        // incoming port above.
                        if(outPort.replaceAll("\\D", "").isEmpty())
                            port = 0;
                        else
                        {
                            try
                            {
                                port = Integer.valueOf(outPort.replaceAll("^\\D+", "").split("\\D+")[0]);
                            }
                            catch(NumberFormatException e)
                            {
                                port = 0;
                            }
                        }
                        saveIntSetting("outgoing.port", port);
                        out.userName = (outPort.isEmpty() || "0".equals(outPort) ? "" : outPort);
                    }
                    final String outUser = data.getStringExtra("OutUser");
                    if(!out.hostName.equals(outUser))
                    {
                        saveStringSetting("outgoing.user", outUser);
                        out.hostName = outUser;
                    }
                    final String outPass = data.getStringExtra("OutPass");
                    if(!outPass.isEmpty())
                        saveStringSetting("outgoing.password", outPass);
                    // The drawer confirms the update once the account connects again.
                    account.secondaryIdentity.wasUpdated = true;
                }

            }
            else
            {
                // Request codes this fragment does not own go to the Fragment superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
