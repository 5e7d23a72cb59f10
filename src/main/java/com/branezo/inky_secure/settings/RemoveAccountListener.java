/*
 * Builds and shows a confirmation dialog for permanently removing the loaded account. The body is
 * a first part, plus a warning when the account is the active profile, followed by a second part
 * shown in bold. The answer returns under requestRemoveAccount.
 */
package com.branezo.inky_secure.settings;

import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.DialogActivity;

class RemoveAccountListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    RemoveAccountListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            String dialogContent = fragment.getString(R.string.delete_email_account_description_one);
            // The account counts as active when its label equals the profile's display name or its
            // account UUID.
            if(accountInfo.label.equals(UserProfile.displayName) || accountInfo.label.equals(UserProfile.accountUuid))
            {
                dialogContent += fragment.getString(R.string.delete_email_account_description_active);
            }

            // boldStart marks where the second part begins and the bold span ends at the full
            // length: a 40-character first part and a 20-character second part bold characters 40
            // to 60.
            int boldStart = dialogContent.length();
            String secondaryInfo = fragment.getString(R.string.delete_email_account_description_two);

            dialogContent += secondaryInfo;

            DialogActivity.showBoldSubContentDialog(fragment.getActivity(), fragment, AccountSettingsFragment.requestRemoveAccount, fragment.getString(R.string.settings_remove_email), fragment.getString(R.string.email_delete_permanently, accountInfo.label), dialogContent, boldStart, dialogContent.length(), fragment.getString(R.string.delete), fragment.getString(R.string.cancel), false, false);
        }
    }
}
