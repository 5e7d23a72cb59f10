/*
 * Shows a message's relevance as a star whose opacity follows the "Relevance" float extra, plus a
 * label from low to very high, and lets the user ask for the relevance to be raised or lowered.
 * Each button returns an OK result carrying the "Increase" flag and the message ID from the "GUID"
 * extra; this activity does not change the relevance itself. Alerts broadcast while it is in the
 * foreground are shown, and onStart and onStop adjust InboxPage's overlay depth.
 */
package com.branezo.inky_secure.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

public class RelevanceSelection extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.relevance_selection);

        Intent intent = getIntent();

        // Missing extras default to a relevance of 0.0 and an ID of 0.
        float relevance = intent.getFloatExtra("Relevance", 0.0f);
        final int guid = intent.getIntExtra("GUID", 0);

        // Set star opacity from the relevance
        ImageView star = (ImageView) findViewById(R.id.star);
        // AppHelper.toAlpha turns the relevance value into the star's opacity.
        star.setAlpha(AppHelper.toAlpha(relevance));

        // Change relevance text
        int id;

        // Each upper bound is inclusive: 0.25 gives low, 0.3 medium, 0.6 high and 0.8 very high.
        // Anything above 0.75, including values over 1, is very high, and negative values are low.
        if (relevance <= 0.25) id = R.string.relevance_low;
        else if (relevance <= 0.5) id = R.string.relevance_medium;
        else if (relevance <= 0.75) id = R.string.relevance_high;
        else id = R.string.relevance_very_high;

        TextView relevanceText = (TextView) findViewById(R.id.relevanceText);
        relevanceText.setText(getString(id));

        // Leaving without pressing either button reports CANCELED.
        setResult(RESULT_CANCELED);

        // Add on-click listeners
        LinearLayout increaseRelevanceButton = (LinearLayout) findViewById(R.id.increase_relevance_button);
        increaseRelevanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller gets Increase true from this button and false from the other, with
                // the same GUID in both cases.
                intent.putExtra("Increase", true);
                intent.putExtra("GUID", guid);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        LinearLayout decreaseRelevanceButton = (LinearLayout) findViewById(R.id.decrease_relevance_button);
        decreaseRelevanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("Increase", false);
                intent.putExtra("GUID", guid);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                // Show the broadcast alert
                if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                    // The HTML message is converted to plain text before the alert is shown.
                    AppHelper.showAlert(RelevanceSelection.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Matched by the decrement in onStop so InboxPage's overlay depth stays balanced.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
