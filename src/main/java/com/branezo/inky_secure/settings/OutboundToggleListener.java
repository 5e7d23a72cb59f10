/*
 * Flips the outgoing switch for the loaded account, updates the secondary identity's flags and the
 * status text, then sends the new outbound state to the interface service.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;

class OutboundToggleListener implements View.OnClickListener
{
    final AccountSettingsFragment fragment;

    OutboundToggleListener(AccountSettingsFragment asf)
    {
        fragment = asf;
    }

    @Override
    public void onClick(View v)
    {
        FolderManager accountInfo = fragment.getAccount();
        if(accountInfo != null)
        {
            fragment.outgoingSwitch.toggle();
            boolean enabled = fragment.outgoingSwitch.isChecked();
            // Disabling sets both isLocked and isDefault to true and enabling clears both, so
            // after this click the two flags match.
            accountInfo.secondaryIdentity.isLocked = !enabled;
            accountInfo.secondaryIdentity.isDefault = !enabled;
            fragment.outgoingStatusView.setText(fragment.getString(enabled ? R.string.account_settings_send_enabled : R.string.account_settings_send_disabled));

            Intent intent = new Intent(fragment.getActivity(), InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_CONN_STATE_UPDATE);
            intent.putExtra("UUID", fragment.accountId);
            // Only the outbound flag goes with this request, while the incoming switch sends its
            // own.
            intent.putExtra("OutboundEnabled", enabled);
            fragment.getActivity().startService(intent);
        }
    }
}
