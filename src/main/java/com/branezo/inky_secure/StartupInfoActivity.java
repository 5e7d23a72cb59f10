/*
 * Shows a startup screen of three paged illustrations with login and sign-up buttons, each of
 * which starts an activity for a result. A Handler on the main looper auto-advances the pager:
 * onStart queues the first step after 10 seconds, and each step queues the next one 8 seconds
 * later, wrapping to the first page. Dragging the pager cancels the queued step, and lifting the
 * finger queues it again; onStop removes it. An alert receiver is registered in onResume and
 * unregistered in onPause, so broadcast alerts appear only while the screen is in the foreground.
 */
package com.branezo.inky_secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;

import com.branezo.inky_secure.discovery.CreateAccountPage;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.ViewPagerFixed;

public class StartupInfoActivity extends AppCompatActivity {

    /**
     * Shows an alert built from the Style, Title and Message extras, with the Message HTML reduced
     * to plain text, and then hides any progress spinner.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This literal must match the action added to the filter in onResume, or no alert is
            // delivered.
            if(null != action && "com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                AppHelper.showAlert(StartupInfoActivity.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
                AppHelper.hideProgressSpinner(StartupInfoActivity.this);
            }
        }
    };


    StartupPagerAdapter adapter;
    ViewPagerFixed pager;
    Handler handler;
    /**
     * True during a drag, so the first ACTION_MOVE cancels the queued step and later moves do
     * nothing.
     */
    boolean touching;

    // Automatically page through the startup pages.
    Runnable autoAdvance = new Runnable() {
        @Override
        public void run() {
            // Queues the next step before moving, so paging keeps cycling; with three pages, item
            // 2 plus 1 modulo 3 returns to item 0.
            handler.postDelayed(autoAdvance, 8 * 1000);
            pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-up closes this screen, sets UserProfile.dirty and opens InboxPage;
        // this result is handled here without reaching the superclass.
        if(requestCode == Constants.REQUEST_CREATE_ACCOUNT) {
            if(resultCode == RESULT_OK) {
                finish();
                UserProfile.dirty = true;

                Intent newIntent = new Intent(this, InboxPage.class);
                startActivity(newIntent);
            }
        } else {
            // A successful login only closes this screen and starts no new activity here.
            if(requestCode == Constants.REQUEST_LOGIN && resultCode == RESULT_OK) {
                finish();
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // When user hits the back button.
    @Override
    public void onBackPressed() {
        // On the first page, back sends the user to the home screen with a launcher intent and
        // closes this activity; on any other page it moves back one page.
        if(pager.getCurrentItem() == 0) {
            // On the first page, go to the home screen and close this activity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_info);

        pager = (ViewPagerFixed)findViewById(R.id.view_pager);
        // Pages are shown in the order they are added, and auto-advance cycles through them in
        // that order.
        adapter = new StartupPagerAdapter(this, getSupportFragmentManager());
        adapter.addPage(R.drawable.splash_ad01, getString(R.string.startup_title_privacy),
                getString(R.string.startup_description_privacy));
        adapter.addPage(R.drawable.splash_ad02, getString(R.string.startup_title_custom),
                getString(R.string.startup_description_custom));
        adapter.addPage(R.drawable.splash_ad03, getString(R.string.startup_title_secure),
                getString(R.string.startup_description_secure));
        pager.setAdapter(adapter);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartupInfoActivity.this,LoginPage.class);
                startActivityForResult(intent, Constants.REQUEST_LOGIN);
            }
        });

        findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up needs a network connection, so without one an error dialog is shown and
                // no activity is started.
                if(AppHelper.isNetworkConnected(StartupInfoActivity.this)) {
                    Intent intent = new Intent(StartupInfoActivity.this,CreateAccountPage.class);
                    startActivityForResult(intent, Constants.REQUEST_CREATE_ACCOUNT);
                } else {
                    AppHelper.showDialogRes(StartupInfoActivity.this, R.string.generic_error,
                            R.string.hint_network_not_connected);
                }
            }
        });

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // ACTION_MOVE rather than ACTION_DOWN marks the start of a drag, so a plain tap
                // does not cancel auto-paging.
                if(action == MotionEvent.ACTION_MOVE) {
                    // Disable auto-paging while user is interacting with pager.
                    if(!touching) {
                        handler.removeCallbacks(autoAdvance);
                        touching = true;
                    }
                } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    // Re-enable auto-paging some time after touch ends.
                    if(touching) {
                        touching = false;
                        // After a drag, the next step comes 8 seconds later rather than the 10
                        // seconds used at start.
                        handler.postDelayed(autoAdvance, 8 * 1000);
                    }
                }
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is never left registered while
        // the activity is paused.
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

        // Queue a change of page in 10 seconds.
        if(handler == null) {
            // Created once and reused across stop and start, so removeCallbacks in onStop acts on
            // the same queue that postDelayed used.
            handler = new Handler(getMainLooper());
        }

        // Each start queues a fresh first step, and onStop's removal keeps the steps from piling
        // up across restarts.
        handler.postDelayed(autoAdvance, 10 * 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes any queued step, so the pager does not change page while the activity is
        // stopped.
        handler.removeCallbacks(autoAdvance);
    }
}
