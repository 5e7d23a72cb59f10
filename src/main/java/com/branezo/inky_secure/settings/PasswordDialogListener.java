/*
 * Shows the password dialog for the settings fragment, and the entered value returns under
 * requestPasswordUpdate. It opens whether or not an account is loaded.
 */
package com.branezo.inky_secure.settings;

import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

class PasswordDialogListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    PasswordDialogListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        DialogActivity.showPasswordDialog(fragment.getActivity(), fragment, AccountSettingsFragment.requestPasswordUpdate, fragment.getString(R.string.settings_password), fragment.getString(R.string.settings_password_legal), fragment.getString(R.string.please_specify_pw_hint));
    }
}
