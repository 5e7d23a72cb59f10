package com.branezo.inky_secure.discovery;

import android.view.View;

class ProviderSignInClickListener
implements View.OnClickListener {
    final AddEmailAccountPage page;

    ProviderSignInClickListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * Only the button with this fixed id starts OAuth, and only once while providerPending stays
     * set.
     */
    public void onClick(View view) {
        Provider provider = (Provider)view.getTag();
        if (provider.signInButtonId == 2131755159 && !this.page.providerPending) {
            this.page.providerPending = true;
            DiscoveryManager.startOAuth(provider.identifier);
        }
    }
}
