/*
 * Opens the manual server entry page for the loaded account with an update action and prefilled
 * incoming and outgoing details, and waits for its result under requestServerUpdate.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.discovery.AddEmailManualEntryPage;

class ManualSettingsListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    ManualSettingsListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();

        if(accountInfo != null)
        {
            Intent manualIntent = new Intent(fragment.getActivity(), AddEmailManualEntryPage.class);
            manualIntent.setAction("com.branezo.inky_secure.MAN_SETTINGS_UPDATE");

            // Primary identity fields map to IncUser (hostName), IncPort (userName) and IncServer
            // (token), and a null or empty hostName or userName adds no extra at all.
            if(accountInfo.primaryIdentity.hostName != null && !accountInfo.primaryIdentity.hostName.isEmpty())
                manualIntent.putExtra("IncUser", accountInfo.primaryIdentity.hostName);
            if(accountInfo.primaryIdentity.userName != null && !accountInfo.primaryIdentity.userName.isEmpty())
                manualIntent.putExtra("IncPort", accountInfo.primaryIdentity.userName);
            // The token is added even when null or empty.
            manualIntent.putExtra("IncServer", accountInfo.primaryIdentity.token);

            // The secondary identity fills the outgoing extras with the same mapping and the same
            // empty checks.
            if(accountInfo.secondaryIdentity.hostName != null && !accountInfo.secondaryIdentity.hostName.isEmpty())
                manualIntent.putExtra("OutUser", accountInfo.secondaryIdentity.hostName);
            if(accountInfo.secondaryIdentity.userName != null && !accountInfo.secondaryIdentity.userName.isEmpty())
                manualIntent.putExtra("OutPort", accountInfo.secondaryIdentity.userName);
            manualIntent.putExtra("OutServer", accountInfo.secondaryIdentity.token);

            fragment.startActivityForResult(manualIntent, AccountSettingsFragment.requestServerUpdate);
        }
    }
}
