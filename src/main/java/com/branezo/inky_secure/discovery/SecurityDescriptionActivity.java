/*
 * Shows a connection security description built from the launching intent's Account extra, with a
 * close button that finishes the page.
 */
package com.branezo.inky_secure.discovery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.branezo.inky_secure.R;

////////////////////////////////////////////////////////////////////////
// Shows the connection security description for the account passed in the intent
public class SecurityDescriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is returned as the result data, so the caller gets its own extras
        // back with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.activity_security_description);

        TextView description = (TextView) findViewById(R.id.tv_description);
        // The Account extra is inserted into the description text as its format argument.
        description.setText(getString(R.string.connectionSecurityDescription, getIntent().getStringExtra("Account")));

        findViewById(R.id.iv_closeDescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
