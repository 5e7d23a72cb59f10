/*
 * Opens the colour selection page when the settings fragment has an account loaded, and the chosen
 * colour comes back to the fragment under requestColorUpdate. Without an account the click does
 * nothing.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.discovery.ColorSelectionPage;

class ColorSelectionListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    ColorSelectionListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        if(fragment.getAccount() != null)
        {
            Intent colorIntent = new Intent(fragment.getActivity(), ColorSelectionPage.class);
            fragment.startActivityForResult(colorIntent, AccountSettingsFragment.requestColorUpdate);
        }
    }
}
