package com.branezo.inky_secure.settings;

import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

class WebViewDialogListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    WebViewDialogListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            // Shown only with an account loaded. The result returns to the fragment under
            // requestSignatureUpdate. The editor starts from the current signature.
            DialogActivity.showWebViewDialog(fragment.getActivity(), fragment, AccountSettingsFragment.requestSignatureUpdate, fragment.getString(R.string.settings_signature), fragment.getString(R.string.account_settings_signature_legal), accountInfo.secondaryIdentity.signature);
        }
    }
}
