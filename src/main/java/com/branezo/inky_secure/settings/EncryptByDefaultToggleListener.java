/*
 * Flips the encrypt-by-default checkbox, copies the new state into the account's secondary
 * identity, then asks the interface service to store it under the fragment's account id.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

class EncryptByDefaultToggleListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    EncryptByDefaultToggleListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        // Both the account and its secondary identity must exist, or the checkbox is left
        // untouched.
        if(accountInfo != null && accountInfo.secondaryIdentity != null)
        {
            // Toggling before reading isChecked yields the new state, which both the model and the
            // service receive.
            fragment.optionCheckTwo.toggle();
            boolean checked = fragment.optionCheckTwo.isChecked();
            accountInfo.secondaryIdentity.encryptByDefault = checked;

            Intent intent = new Intent(fragment.getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_ENCRYPT_BY_DEFAULT_UPDATE);
            intent.putExtra("UUID", fragment.accountId);
            intent.putExtra("EncryptByDefault", checked);
            fragment.getActivity().startService(intent);
        }
    }
}
