/*
 * Opens the alias editor for the settings fragment's current account and does nothing when no
 * account is loaded. The account reaches the editor through its static setter before the activity
 * starts, because the intent carries no extras.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;

class AliasEditorLaunchListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    AliasEditorLaunchListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            AliasEditor.setAccount(accountInfo);
            Intent editorIntent = new Intent(fragment.getActivity(), AliasEditor.class);
            fragment.startActivity(editorIntent);
        }
    }
}
