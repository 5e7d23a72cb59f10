/*
 * Looks up an account in UserProfile by the "UUID" extra and shows one text block. For each status
 * entry that holds a certificate, it adds the protocol key and the certificate's text. onStart and
 * onStop raise and lower InboxPage's overlay depth while the page is visible.
 */
package com.branezo.inky_secure.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

import java.util.Map;

/**
 * Shows the server certificates last reported for the account given as "UUID", one block per
 * protocol.
 */
public class CertificateInfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_info);

        StringBuilder text = new StringBuilder();
        FolderManager account = UserProfile.getAccounts().get(getIntent().getStringExtra("UUID"));
        // A missing or unknown UUID leaves the text empty, so the page shows certificate_none
        // under the default title.
        if(account != null)
        {
            setTitle(account.label);
            for(Map.Entry<ServerProtocol, CertificateCheckResult> status : account.statuses.entrySet())
            {
                // Entries with no certificate add nothing; if no entry has one, the fallback
                // string is shown instead.
                if(status.getValue().certificate != null)
                    text.append(status.getKey()).append('\n').append(status.getValue().certificate.toString()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.certificate_text)).setText(
                text.length() > 0 ? text.toString() : getString(R.string.certificate_none));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the decrement in onStop, so the depth returns to its earlier value once the
        // page leaves view.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
