/*
 * Flips the show-in-unified checkbox for the loaded account, stores the new value in the account's
 * visible flag, and sends it to the interface service under the fragment's account id.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

class ShowInUnifiedToggleListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    ShowInUnifiedToggleListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            // Toggled before isChecked is read, so enabled holds the state after the click.
            fragment.enabledCheck.toggle();
            boolean enabled = fragment.enabledCheck.isChecked();
            accountInfo.visible = enabled;

            Intent intent = new Intent(fragment.getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_SHOW_IN_UNIFIED_UPDATE);
            intent.putExtra("UUID", fragment.accountId);
            intent.putExtra("ShowInUnified", enabled);
            fragment.getActivity().startService(intent);
        }
    }
}
