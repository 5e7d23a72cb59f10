/*
 * Lets the user pick an account color from a grid and returns it to the caller as an activity
 * result. Only color map entries whose key ends in "-dock-list-item" appear in the grid. The
 * result is RESULT_CANCELED until a color is tapped. A tap returns the color value and the key
 * without that suffix, then finishes the page. With the DontReviveOnDeath flag, the page closes at
 * once if discovery is no longer active.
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
import java.util.List;
import java.util.Map;

public class ColorSelectionPage extends AppCompatActivity {
	
	private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context receivedContext, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if(action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
				String style = receivedIntent.getStringExtra("Style");
				String title = receivedIntent.getStringExtra("Title");
				String message = receivedIntent.getStringExtra("Message");
				AppHelper.showAlert(ColorSelectionPage.this, style, title, Html.fromHtml(message).toString());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Applies only when the caller passed a true DontReviveOnDeath and
		// DiscoveryManager.requestState is UNKNOWN. Without the flag, the page always opens.
		if(getIntent().hasExtra("DontReviveOnDeath")) {
			boolean suicide = getIntent().getBooleanExtra("DontReviveOnDeath", false);
			if(suicide && DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
				finish();
				return;
			}
		}
		
		setContentView(R.layout.page_color_selection);
		
		// Set as the default result, so leaving by back reports a cancel; a tap replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		
		List<Map.Entry<String, Integer>> colors = new ArrayList<Map.Entry<String, Integer>>();
		Map<String, Integer> colorMap = UserProfile.getColorMap();
		// Grid order follows the map's entrySet iteration order.
		for(Map.Entry<String, Integer> e : colorMap.entrySet()) {
			if(e.getKey().endsWith("-dock-list-item")) {
				colors.add(e);
			}
		}
		
		IconListAdapter colorListAdapter = new IconListAdapter(this, 0, colors, new IconClickListener() {
			
			@Override
			public void onIconClicked(int resourceId, String resourceName) {
				Intent result = new Intent();
				result.putExtra("ColorResourceId", resourceId);
				// Strips the suffix. For a key such as "teal-dock-list-item", the returned name is
				// "teal", while ColorResourceId carries the map value unchanged.
				result.putExtra("ColorResourceName", resourceName.replace("-dock-list-item", ""));
				setResult(RESULT_OK, result);
				ColorSelectionPage.this.finish();
			}
		});
		GridView colorGrid = (GridView)findViewById(R.id.colorGrid);
		colorGrid.setAdapter(colorListAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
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
		InboxPage.incrementOverlayDepth();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		InboxPage.decrementOverlayDepth();
	}
}
