/*
 * Final discovery screen, where the user sets the new account's icon, color and newsletter choice
 * before the account is saved. The icon and color pickers run as child activities under
 * requestIcon and requestColor, and their results are written into DiscoveryManager.iconName and
 * colorName. The security flow returns under Constants.REQUEST_SECURITY and then calls launchNext.
 * launchNext saves the account through DiscoveryManager.addAccount, opens either the completion
 * page or the provider list, and ends the discovery analytics event as a success.
 */
package com.branezo.inky_secure.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AddEmailSuccessPage extends AppCompatActivity {
	
	/**
	 * Assigned in onCreate, which skips them when discovery is inactive; launchNext and
	 * onActivityResult rely on that assignment.
	 */
	private CheckBox rememberCheck;
	private ImageButton iconButton;
	private Button colorButton;
	
	/**
	 * Request codes for the picker activities; onActivityResult tells them apart from
	 * Constants.REQUEST_SECURITY.
	 */
	static int requestIcon = 1;
	static int requestColor = 2;
	
	private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context receivedContext, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if(action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
				String style = receivedIntent.getStringExtra("Style");
				String title = receivedIntent.getStringExtra("Title");
				String message = receivedIntent.getStringExtra("Message");
				AppHelper.showAlert(AddEmailSuccessPage.this, style, title, Html.fromHtml(message).toString());
			}
		}
	};
	
	/**
	 * The checkbox value must be copied into DiscoveryManager before addAccount runs, so the
	 * account is saved with it. This page then finishes, so back from the next page skips it.
	 */
	private void launchNext(Class<?> nextPageClass) {
		DiscoveryManager.newsletterSignup = rememberCheck.isChecked();
		DiscoveryManager.addAccount();
		AddEmailSuccessPage.this.startActivity(new Intent(AddEmailSuccessPage.this, nextPageClass));
		finish();
		HashMap<String, String> discoveryParams = new HashMap<String, String>();
		discoveryParams.put("Success", "True");
		FlurryAgent.endTimedEvent("Start_Discovery", discoveryParams);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Picker results count only with RESULT_OK. ColorSelectionPage sets RESULT_CANCELED up
		// front, so backing out of it changes nothing.
		if(resultCode == RESULT_OK) {
			
			if(requestCode == requestIcon) {
				
				DiscoveryManager.iconName = data.getStringExtra("IconResourceName");
				int resourceId = data.getIntExtra("IconResourceId", 0);
				iconButton.setImageResource(resourceId);
				
			} else if(requestCode == requestColor) {
				
				DiscoveryManager.colorName = data.getStringExtra("ColorResourceName");
				int resourceId = data.getIntExtra("ColorResourceId", 0);
				// The color picker returns the color map's value, which is used directly as a
				// color int to paint the button and tint the icon.
				colorButton.setBackgroundColor(resourceId);
				iconButton.setColorFilter(resourceId);
			}
		}
		
		// Checked whatever the resultCode is. A returned true "AddAnother" extra routes to
		// AddEmailSelectionPage; otherwise, or when the extra is missing, the route is
		// AddEmailCompleteActivity.
		if(requestCode == Constants.REQUEST_SECURITY) {
			Class<?> next = AddEmailCompleteActivity.class;
			boolean isAddAnother = false;
			if(data.hasExtra("AddAnother")) {
				isAddAnother = data.getBooleanExtra("AddAnother", false);
			}
			if(isAddAnother) {
				next = AddEmailSelectionPage.class;
			}
			launchNext(next);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When discovery is no longer active, the page finishes without a layout, so the button
		// fields stay null.
		if(DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
			finish();
		} else {
			setContentView(R.layout.page_add_success);
			
			LinearLayout securityContainer = (LinearLayout)findViewById(R.id.securityContainer);
			securityContainer.setEnabled(true);
			
			ImageView penImage = (ImageView)findViewById(R.id.penImage);
			penImage.setColorFilter(ContextCompat.getColor(this, R.color.securityIcon));
			
			rememberCheck = (CheckBox)findViewById(R.id.rememberCheckBox);
			
			securityContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Both security entry points open SecurityDescriptionActivity with the account
					// address. Only the AddAnother flag differs: false here, true for the
					// add-security button.
					Intent descriptionIntent = new Intent(AddEmailSuccessPage.this, SecurityDescriptionActivity.class);
					descriptionIntent.putExtra("AddAnother", false);
					descriptionIntent.putExtra("Account", DiscoveryManager.getEmailAddress());
					AddEmailSuccessPage.this.startActivityForResult(descriptionIntent, Constants.REQUEST_SECURITY);
				}
			});
			
			Button addSecurity = (Button)findViewById(R.id.addSecurityButton);
			addSecurity.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					FlurryAgent.logEvent("Discovery_Add_Another");
					Intent descriptionIntent = new Intent(AddEmailSuccessPage.this, SecurityDescriptionActivity.class);
					descriptionIntent.putExtra("AddAnother", true);
					descriptionIntent.putExtra("Account", DiscoveryManager.getEmailAddress());
					AddEmailSuccessPage.this.startActivityForResult(descriptionIntent, Constants.REQUEST_SECURITY);
				}
			});
			
			iconButton = (ImageButton)findViewById(R.id.accountIconButton);
			iconButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent chooseIconIntent = new Intent(AddEmailSuccessPage.this, IconSelectionPage.class);
					// Tells the picker to finish itself at creation if discovery became inactive;
					// ColorSelectionPage shows that check.
					chooseIconIntent.putExtra("DontReviveOnDeath", true);
					AddEmailSuccessPage.this.startActivityForResult(chooseIconIntent, requestIcon);
				}
			});
			// The icon starts from whatever iconName DiscoveryManager already holds.
			int resourceId = UserProfile.getIconResource(DiscoveryManager.iconName);
			iconButton.setImageResource(resourceId);
			
			colorButton = (Button)findViewById(R.id.accountColorButton);
			colorButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent chooseColorIntent = new Intent(AddEmailSuccessPage.this, ColorSelectionPage.class);
					chooseColorIntent.putExtra("DontReviveOnDeath", true);
					AddEmailSuccessPage.this.startActivityForResult(chooseColorIntent, requestColor);
				}
			});
			Map<String, Integer> colorMap = UserProfile.getColorMap();
			// If no colorName is set, or it is not a key in the color map, the button falls back
			// to the defaultAccent color resource.
			if(colorMap.containsKey(DiscoveryManager.colorName)) {
				colorButton.setBackgroundColor(colorMap.get(DiscoveryManager.colorName));
			} else {
				colorButton.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultAccent));				
			}
			
			Button viewSettings = (Button)findViewById(R.id.viewSettingsButton);
			viewSettings.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					// Opened with startActivity rather than for a result, since the details page
					// only displays settings.
					Intent details = new Intent(AddEmailSuccessPage.this, AddEmailServerDetailsPage.class);
					startActivity(details);
				}
			});
		}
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
