/*
 * Starts the OAuth flow when the tagged sign-in button is tapped.
 */
package com.branezo.inky_secure.discovery;

import com.branezo.inky_secure.R;
import android.view.View;

class ProviderSignInClickListener
implements View.OnClickListener {
    final AddEmailAccountPage page;

    ProviderSignInClickListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void onClick(View view) {
        Provider provider = (Provider)view.getTag();
        // Only the Google sign-in button starts OAuth, and providerPending blocks another start
        // until a reset or failure clears it.
        if (provider.signInButtonId == R.id.google_sign_in_button && !this.page.providerPending) {
            this.page.providerPending = true;
            DiscoveryManager.startOAuth(provider.identifier);
        }
    }
}
