/*
 * Read-only screen that shows the incoming and outgoing server settings held in DiscoveryManager.
 * It closes at once if discovery is not active (requestState UNKNOWN). Each block of fields is
 * filled only when its settings object exists. While resumed, it shows local "SHOW_ALERT"
 * broadcasts as alerts, and it adjusts InboxPage's overlay depth on start and stop.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

public class AddEmailServerDetailsPage extends AppCompatActivity {
	
	/**
	 * Turns a local SHOW_ALERT broadcast into an alert. The Message extra is parsed as HTML and
	 * flattened to plain text.
	 */
	private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context receivedContext, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if(action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
				String style = receivedIntent.getStringExtra("Style");
				String title = receivedIntent.getStringExtra("Title");
				String message = receivedIntent.getStringExtra("Message");
				AppHelper.showAlert(AddEmailServerDetailsPage.this, style, title, Html.fromHtml(message).toString());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reached with no active discovery, for example after cancel or back reset the state, the
		// page finishes without setting a layout.
		if(DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
			finish();
		} else {
			
			setContentView(R.layout.page_add_server_details);
			// Null settings leave that block's fields as defined by the layout. Ports are ints and
			// are converted to text here.
			if(DiscoveryManager.incomingSettings != null) {
				((TextView)findViewById(R.id.serverAddress)).setText(DiscoveryManager.incomingSettings.server);
				((TextView)findViewById(R.id.serverUser)).setText(DiscoveryManager.incomingSettings.user);
				((TextView)findViewById(R.id.serverPassword)).setText(DiscoveryManager.incomingSettings.password);
				((TextView)findViewById(R.id.serverPort)).setText(Integer.toString(DiscoveryManager.incomingSettings.port));
			}
			if(DiscoveryManager.outgoingSettings != null) {
				((TextView)findViewById(R.id.sendAddress)).setText(DiscoveryManager.outgoingSettings.server);
				((TextView)findViewById(R.id.sendUser)).setText(DiscoveryManager.outgoingSettings.user);
				((TextView)findViewById(R.id.sendPassword)).setText(DiscoveryManager.outgoingSettings.password);
				((TextView)findViewById(R.id.sendPort)).setText(Integer.toString(DiscoveryManager.outgoingSettings.port));
			}
			
			Button closeButton = (Button)findViewById(R.id.detailsDoneButton);
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) { AddEmailServerDetailsPage.this.finish(); }
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registered in onResume and unregistered here, so alerts arrive only while the page is in
		// the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter alertFilter = new IntentFilter();
		alertFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertFilter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Balanced by the decrement in onStop.
		InboxPage.incrementOverlayDepth();
	}
	@Override
	
	protected void onStop() {
		super.onStop();
		InboxPage.decrementOverlayDepth();
	}
}
