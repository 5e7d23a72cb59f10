/*
 * Shows the icons from UserProfile.getIconIds in a grid and returns the tapped icon's name and id
 * to the caller. The default result is RESULT_CANCELED, so leaving without a tap reports a cancel.
 * Alert broadcasts are shown only while the page is in the foreground. Start and stop keep
 * InboxPage's overlay depth counter balanced.
 */
package com.branezo.inky_secure.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Window;
import android.widget.GridView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;

import java.util.ArrayList;
import java.util.Map;

////////////////////////////////////////////////////////////////////////

// Lets the user pick an icon and returns its resource name and id as the result
public class IconSelectionPage extends AppCompatActivity {

    // Alerts broadcast while this page is visible
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions other than SHOW_ALERT, and a null action, are ignored.
            if (action != null) {
                if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                    String style = intent.getStringExtra("Style");
                    String title = intent.getStringExtra("Title");
                    String message = intent.getStringExtra("Message");
                    // Alert text arrives as HTML and is shown as plain text.
                    AppHelper.showAlert(IconSelectionPage.this, style, title, Html.fromHtml(message).toString());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and setContentView, because window features cannot
        // be requested once the content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When the launcher asked not to revive the page and no discovery is in progress, it
        // closes without a layout or result.
        if (intent.hasExtra("DontReviveOnDeath") && intent.getBooleanExtra("DontReviveOnDeath", false) && DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
            finish();
        } else {
            setContentView(R.layout.activity_icon_selection_page);
            // Set first, so back or any other exit without a tap reports a cancel to the caller.
            setResult(RESULT_CANCELED);

            ArrayList<Map.Entry<String, Integer>> items = new ArrayList<>();
            // Grid order follows the iteration order of the map that getIconIds returns.
            for (Map.Entry<String, Integer> icon : UserProfile.getIconIds().entrySet())
                items.add(icon);

            IconListAdapter2 iconAdapter = new IconListAdapter2(this, 0, items,
                    new EntryClickListener() {
                        @Override
                        public void onEntryClicked(int resId, String resName) {
                            // The tapped icon's name and id are returned with RESULT_OK, and the
                            // page closes at once, so only one selection is ever returned.
                            Intent data = new Intent();
                            data.putExtra("IconResourceName", resName);
                            data.putExtra("IconResourceId", resId);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });

            final GridView iconGrid = (GridView) findViewById(R.id.gv_icons);
            iconGrid.setAdapter(iconAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is removed here and added again in onResume, so alerts are shown only while
        // the page is visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay depth goes up here and down in onStop; the two must stay paired.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
