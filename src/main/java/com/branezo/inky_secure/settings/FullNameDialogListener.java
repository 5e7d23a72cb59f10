package com.branezo.inky_secure.settings;

import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

class FullNameDialogListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    FullNameDialogListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            // Shown only with an account loaded. The entered value returns under
            // requestFullNameUpdate. The prefilled text is the current full name.
            DialogActivity.showEditorDialog(fragment.getActivity(), fragment, AccountSettingsFragment.requestFullNameUpdate, fragment.getString(R.string.settings_full_name), fragment.getString(R.string.settings_full_name_legal), null, fragment.getString(R.string.action_default), fragment.getString(R.string.cancel), accountInfo.secondaryIdentity.name, false, true);
        }
    }
}
