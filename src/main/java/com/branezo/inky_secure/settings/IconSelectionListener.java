/*
 * Opens the icon selection page when the settings fragment has an account loaded, and the chosen
 * icon returns to the fragment under requestIconUpdate. Without an account the click is ignored.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.discovery.IconSelectionPage;

class IconSelectionListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    IconSelectionListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        if(fragment.getAccount() != null)
        {
            Intent iconIntent = new Intent(fragment.getActivity(), IconSelectionPage.class);
            fragment.startActivityForResult(iconIntent, AccountSettingsFragment.requestIconUpdate);
        }
    }
}
