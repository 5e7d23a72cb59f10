/*
 * Each toggle row flips its checkbox, writes the new value into the UserProfile cache, then starts
 * InkyInterfaceService with a request type and that value. The months and signature rows instead
 * open a DialogActivity editor. Their change is finished in onActivityResult, chosen by request
 * code. updateViews copies the cached values back into the widgets at creation and on every
 * resume.
 */
package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.DialogActivity;

/**
 * Settings that are not tied to one account: new mail sounds, downloading over Wi-Fi only, the
 * months of mail kept on the device, showing remote content and the default signature. Each change
 * goes to InkyInterfaceService and into the cached UserProfile values.
 */
public class GeneralSettingsFragment extends Fragment
{
    /**
     * Request codes handed to DialogActivity and matched in onActivityResult to tell the months
     * editor's answer from the signature editor's; the two values must stay different.
     */
    static int requestMonthsUpdate = 1;
    static int requestSignatureUpdate = 2;

    private CheckBox soundsCheck;
    private CheckBox wifiCheck;
    private CheckBox remoteCheck;
    private TextView monthsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The widgets are looked up before any handler is set, because the handlers and
        // updateViews read these fields.
        View rootView = inflater.inflate(R.layout.fragment_general_settings, container, false);
        soundsCheck = (CheckBox) rootView.findViewById(R.id.general_sounds_check);
        wifiCheck = (CheckBox) rootView.findViewById(R.id.general_wifi_check);
        monthsView = (TextView) rootView.findViewById(R.id.general_months_value);
        remoteCheck = (CheckBox) rootView.findViewById(R.id.general_remote_check);

        rootView.findViewById(R.id.general_sounds_box).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggling first and then reading isChecked keeps the cached value, the service
                // extra and the box in agreement.
                soundsCheck.toggle();
                UserProfile.settings.newMailSound = soundsCheck.isChecked();
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.SAVE_NEW_MAIL_SOUNDS);
                // DisableSounds is the inverse of the box: checked means sounds on, so the extra
                // is false.
                intent.putExtra("DisableSounds", !soundsCheck.isChecked());
                getActivity().startService(intent);
            }
        });
        rootView.findViewById(R.id.general_wifi_box).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wifiCheck.toggle();
                // Checked means Wi-Fi only, so the cache stores the negation while the service
                // gets the checked state as it is.
                UserProfile.settings.allowMeteredBandwidth = !wifiCheck.isChecked();
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.DOWNLOAD_WIFI_ONLY_UPDATE);
                intent.putExtra("DownloadOnWifiOnly", wifiCheck.isChecked());
                getActivity().startService(intent);
            }
        });
        rootView.findViewById(R.id.general_months_box).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens an editor given the current storageLimit as text; the answer comes back to
                // onActivityResult under requestMonthsUpdate.
                DialogActivity.showEditorDialog(getActivity(), GeneralSettingsFragment.this, requestMonthsUpdate,
                        getString(R.string.settings_months_to_fetch), null, null, getString(R.string.action_default),
                        getString(R.string.cancel), Integer.toString(UserProfile.settings.storageLimit), false, true);
            }
        });
        rootView.findViewById(R.id.general_remote_box).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                remoteCheck.toggle();
                // Same toggle-then-send order as the other rows: the cached flag is set before the
                // service starts.
                UserProfile.multiAccount = remoteCheck.isChecked();
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.ALLOW_REMOTE_CONTENT_UPDATE);
                intent.putExtra("AllowRemoteContent", remoteCheck.isChecked());
                getActivity().startService(intent);
            }
        });
        rootView.findViewById(R.id.general_signature_box).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The editor gets the current signature HTML from UserProfile.folderInfo.key, and
                // the edited text returns under requestSignatureUpdate.
                DialogActivity.showWebViewDialog(getActivity(), GeneralSettingsFragment.this, requestSignatureUpdate,
                        getString(R.string.settings_default_signature), null, UserProfile.folderInfo.key);
            }
        });
        // Fills the widgets from the cache before the view is returned.
        updateViews();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing on resume shows values changed while this page was away.
        updateViews();
    }

    private void updateViews()
    {
        // soundsCheck stands for all the widgets here: null means onCreateView has not run, so
        // there is nothing to fill.
        if(soundsCheck == null)
            return;
        soundsCheck.setChecked(UserProfile.settings.newMailSound);
        wifiCheck.setChecked(!UserProfile.settings.allowMeteredBandwidth);
        monthsView.setText(Integer.toString(UserProfile.settings.storageLimit));
        // multiAccount holds whether remote content is shown without asking.
        remoteCheck.setChecked(UserProfile.multiAccount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result whose Selection is "Positive" applies; every other result goes to the
        // superclass.
        if(requestCode == requestMonthsUpdate && resultCode == Activity.RESULT_OK
                && "Positive".equals(data.getStringExtra("Selection")))
        {
            // Non-digits are stripped, so "6 months" becomes "6" and "1 2" becomes "12"; input
            // with no digits leaves months empty and changes nothing.
            String months = data.getStringExtra("EditText").replaceAll("\\D", "");
            if(!months.isEmpty())
            {
                try
                {
                    // A digit string past int range, such as "99999999999", throws here. The
                    // return then skips the service call, and storageLimit keeps its old value
                    // because the assignment never happens.
                    UserProfile.settings.storageLimit = Integer.parseInt(months);
                }
                catch(NumberFormatException e)
                {
                    return;
                }
                // The service gets the parsed value, and updateViews then shows it in monthsView.
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.SETTINGS_STORAGE_LIMIT_UPDATE);
                intent.putExtra("MonthsBackToFetch", UserProfile.settings.storageLimit);
                getActivity().startService(intent);
                updateViews();
            }
        }
        else if(requestCode == requestSignatureUpdate && resultCode == Activity.RESULT_OK
                && "Positive".equals(data.getStringExtra("Selection")))
        {
            // The cache is updated before the request, so the next editor opens with the new HTML.
            UserProfile.folderInfo.key = data.getStringExtra("WebEditorText");
            Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.SEND_DEFAULT_SIGNATURE_UPDATE);
            intent.putExtra("SignatureHtml", UserProfile.folderInfo.key);
            getActivity().startService(intent);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
