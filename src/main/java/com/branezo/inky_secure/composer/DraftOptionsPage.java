/*
 * Small choice page for a draft. It finishes with RESULT_OK and a "Result" extra of "Delete" or
 * "Save", or with RESULT_CANCELED and no data when the user keeps editing or leaves another way.
 * While in front it also shows alerts sent as local broadcasts. It raises and lowers InboxPage's
 * overlay depth across onStart and onStop.
 */
package com.branezo.inky_secure.composer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

public class DraftOptionsPage extends AppCompatActivity {

  /**
   * The caller reads the chosen word from the "Result" extra of the returned intent.
   */
  private void finishWithResult (String value)
  {
    Intent intent = new Intent();
    intent.putExtra("Result", value);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.draft_options_page);
    // Set as the default before any button is wired, so back navigation and keep editing both
    // report a cancel.
    setResult (RESULT_CANCELED);
    TextView nextTextField = (TextView) findViewById(R.id.delete_default);
    nextTextField.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        finishWithResult("Delete");
      }
    });

    nextTextField = (TextView) findViewById(R.id.save_default);
    nextTextField.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        finishWithResult("Save");
      }
    });

    nextTextField = (TextView) findViewById(R.id.keep_editing_default);
    nextTextField.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        finish();
      }
    });
  }

  @Override
  protected void onPause ()
  {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
  }

  @Override
  protected void onResume ()
  {
    super.onResume();
    IntentFilter intentFilter = new IntentFilter();
    // Add whatever actions you want to listen for here
    intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
    LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, intentFilter);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    InboxPage.incrementOverlayDepth();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    InboxPage.decrementOverlayDepth();
  }

  /**
   * Registered in onResume and removed in onPause, so alerts show only while this page is in
   * front; the HTML message is flattened to text first.
   */
  private BroadcastReceiver alertReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action != null)
      {
        if ("com.branezo.inky_secure.SHOW_ALERT".equals(action))
        {
          AppHelper.showAlert(
            DraftOptionsPage.this,
            intent.getStringExtra("Style"),
            intent.getStringExtra("Title"),
            Html.fromHtml(intent.getStringExtra("Message")).toString());
        } // end if alert
      }
    }
  };
}
