/*
 * Switches the form to the alternate provider carried in the launching intent.
 */
package com.branezo.inky_secure.discovery;

import com.branezo.inky_secure.R;
import android.view.View;

class AlternateProviderClickListener
implements View.OnClickListener {
    final AddEmailAccountPage page;

    AlternateProviderClickListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void onClick(View view) {
        Provider provider = (Provider)this.page.getIntent().getParcelableExtra("Provider");
        Provider provider2 = (Provider)this.page.getIntent().getParcelableExtra("AlternateProvider");
        // The alternate provider is applied with the primary provider's sign-in button id, and the
        // title that applyProvider set is then replaced by alternate-login text naming the primary
        // provider.
        this.page.applyProvider(provider2, provider.signInButtonId);
        this.page.providerTitle.setText(this.page.getString(R.string.addaccount_login_alternate, provider.name));
    }
}
