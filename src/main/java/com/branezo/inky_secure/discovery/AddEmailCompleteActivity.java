/*
 * Shows the closing screen after an email account is added. A pager of four info pages advances on
 * its own every 8 seconds, and the cycle pauses while the user drags it. A separate 15 second
 * timer enables the continue button, and that button opens the inbox. Back only leaves once the
 * button is enabled. The screen closes at once when there is no discovery request. While resumed,
 * it shows alerts sent by local broadcast.
 */
package com.branezo.inky_secure.discovery;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.ViewPagerFixed;

public class AddEmailCompleteActivity extends AppCompatActivity
{
    Button continueButton;
    /**
     * True from the first drag move until the finger lifts or the touch is cancelled. Repeated
     * MOVE events therefore remove the callback only once, and a lift without a drag schedules no
     * extra advance.
     */
    boolean userTouching;
    ViewPagerFixed pager;
    /**
     * Registered only between onResume and onPause, so alerts appear only while this screen is in
     * the foreground. The HTML in the Message extra is flattened to plain text, and any progress
     * spinner is hidden.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action))
            {
                AppHelper.showAlert(AddEmailCompleteActivity.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
                AppHelper.hideProgressSpinner(AddEmailCompleteActivity.this);
            }
        }
    };
    FragmentListAdapter adapter;
    
    /**
     * Created lazily in onStart and reused across restarts. It carries only the auto-advance
     * runnable.
     */
    Handler handler;
    private Handler timeoutHandler;
    // Moves the pager to the next page and schedules itself again
    Runnable autoAdvanceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Rescheduling before moving keeps the cycle going. The modulo wraps the last page
            // back to the first: with a count of 4, page 3 moves to (3+1)%4 = 0.
            handler.postDelayed(autoAdvanceRunnable, 8000);
            pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an inbox already in the task to the front and clears the
     * activities above it. This screen then finishes.
     */
    final void openInbox()
    {
        startActivity(new Intent(this, InboxPage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Runs once, 15 seconds after onCreate. It relabels, enables and pulses the continue button.
     * onBackPressed checks isEnabled, so the back key also starts working from this point.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            continueButton.setText(getString(R.string.button_inbox));
            continueButton.setEnabled(true);
            Animation animation = AnimationUtils.loadAnimation(AddEmailCompleteActivity.this, R.anim.pulse);
            continueButton.startAnimation(animation);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_email_complete_activity);
        // When DiscoveryManager.requestState is UNKNOWN, the screen finishes without building the
        // pager, the button or the timeout.
        if (DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN)
            finish();
        else
        {
        	pager = (ViewPagerFixed) findViewById(R.id.add_email_pager);                       
        	// Pages show in the order they are added, and the auto-advance cycles through them in
        	// that order.
        	adapter = new FragmentListAdapter(this, getSupportFragmentManager());
            adapter.addFragment(R.drawable.internet_connectivity, getString(R.string.screen_title_reliability), getString(R.string.screen_info_reliability));
            adapter.addFragment(R.drawable.info_alert, getString(R.string.screen_title_alert), getString(R.string.screen_info_alert));
            adapter.addFragment(R.drawable.info_search_filter, getString(R.string.screen_title_search_filter), getString(R.string.screen_info_search_filter));      
            adapter.addFragment(R.drawable.extract, getString(R.string.screen_title_extract), getString(R.string.screen_info_extract));
            pager.setAdapter(adapter);

            continueButton = (Button) findViewById(R.id.add_email_receive);
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openInbox();
                }
            });
            // This uses its own handler rather than the auto-advance one. onStop therefore does
            // not cancel it, and it still fires after the activity stops. onDestroy removes it.
            timeoutHandler = new Handler(getMainLooper());
            timeoutHandler.postDelayed(timeoutRunnable, 15000);

            // Pause auto-advance while the user drags the pager
            pager.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_MOVE)
                    {
                        if (!userTouching)
                        {
                            handler.removeCallbacks(autoAdvanceRunnable);
                            userTouching = true;
                        }
                    }
                    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
                    {
                        if (userTouching)
                        {
                            userTouching = false;
                            handler.postDelayed(autoAdvanceRunnable, 8000);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the pager still handles the
                    // swipe itself.
                    return false;
                }
            });
        }
    }
 
    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, filter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (handler == null)
           handler = new Handler();
        // Each start schedules the first advance after 10 seconds, longer than the 8 second
        // repeat. onStop removes the callback, so a stopped screen does not keep paging, and a
        // restart begins the delay again.
        handler.postDelayed(autoAdvanceRunnable, 10000);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (handler != null)
            handler.removeCallbacks(autoAdvanceRunnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // timeoutHandler is null when onCreate finished early, so the guard avoids dereferencing
        // it.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored until the timeout enables the button. After that it goes to the inbox
        // instead of the previous screen.
        if (continueButton.isEnabled())
            openInbox();
    }
}
