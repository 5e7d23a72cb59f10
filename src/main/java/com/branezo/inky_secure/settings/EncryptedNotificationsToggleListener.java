/*
 * Flips the encrypted-notifications checkbox, stores its new state in the account's dirty flag,
 * and asks the service to save it as a device-local key and value pair.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

class EncryptedNotificationsToggleListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    EncryptedNotificationsToggleListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            fragment.optionCheckThree.toggle();
            boolean checked = fragment.optionCheckThree.isChecked();
            accountInfo.dirty = checked;

            Intent intent = new Intent(fragment.getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.DEVICE_LCL_STORAGE_PAIR_UPDATE);
            // The key is the account id plus a fixed suffix and the boolean goes as 1 or 0: a
            // checked box for account id A saves A-AllowEncryptedNotifications as 1.
            intent.putExtra("Key", fragment.accountId + "-AllowEncryptedNotifications");
            intent.putExtra("Value", checked ? 1 : 0);
            fragment.getActivity().startService(intent);
        }
    }
}
