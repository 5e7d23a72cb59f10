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
            // Opens the manual entry page with this action and prefills it from the current
            // account.
            manualIntent.setAction("com.branezo.inky_secure.MAN_SETTINGS_UPDATE");

            // User and port are added only when non-empty, so the page sees a missing extra rather
            // than an empty string.
            if(accountInfo.primaryIdentity.incomingUser != null && !accountInfo.primaryIdentity.incomingUser.isEmpty())
                manualIntent.putExtra("IncUser", accountInfo.primaryIdentity.incomingUser);
            if(accountInfo.primaryIdentity.incomingPort != null && !accountInfo.primaryIdentity.incomingPort.isEmpty())
                manualIntent.putExtra("IncPort", accountInfo.primaryIdentity.incomingPort);
            // The server is always put, even when null or empty.
            manualIntent.putExtra("IncServer", accountInfo.primaryIdentity.incomingServer);

            if(accountInfo.secondaryIdentity.outgoingUser != null && !accountInfo.secondaryIdentity.outgoingUser.isEmpty())
                manualIntent.putExtra("OutUser", accountInfo.secondaryIdentity.outgoingUser);
            if(accountInfo.secondaryIdentity.outgoingPort != null && !accountInfo.secondaryIdentity.outgoingPort.isEmpty())
                manualIntent.putExtra("OutPort", accountInfo.secondaryIdentity.outgoingPort);
            manualIntent.putExtra("OutServer", accountInfo.secondaryIdentity.outgoingServer);

            // The edited settings come back under requestServerUpdate.
            fragment.startActivityForResult(manualIntent, AccountSettingsFragment.requestServerUpdate);
        }
    }
}
