/*
 * Flips the incoming switch for the loaded account, updates the primary identity's flags and the
 * status text, then sends the new inbound state to the interface service.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;

class InboundToggleListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    InboundToggleListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            fragment.incomingSwitch.toggle();
            boolean enabled = fragment.incomingSwitch.isChecked();
            // Disabling sets both isLocked and isDefault to true and enabling clears both, so
            // after this click the two flags match.
            accountInfo.primaryIdentity.isLocked = !enabled;
            accountInfo.primaryIdentity.isDefault = !enabled;
            fragment.incomingStatusView.setText(fragment.getString(enabled ? R.string.account_settings_receive_enabled : R.string.account_settings_receive_disabled));

            Intent intent = new Intent(fragment.getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_CONN_STATE_UPDATE);
            intent.putExtra("UUID", fragment.accountId);
            // Only the inbound flag goes with this request, while the outbound switch sends its
            // own.
            intent.putExtra("InboundEnabled", enabled);
            fragment.getActivity().startService(intent);
        }
    }
}
