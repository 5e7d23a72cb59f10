/*
 * Lists the email providers a user can add, one tappable row each, and starts account discovery
 * for the tapped one. A tap opens AddEmailAccountPage with the chosen provider and starts the
 * timed "Start_Discovery" analytics event. It also sets DiscoveryManager.requestState to
 * SELECTING_ACCOUNT, which the later discovery pages check before they build their screens. Cancel
 * or back closes the discovery session and resets requestState to UNKNOWN. A beta-info dialog
 * reports back through onActivityResult under Constants.REQUEST_DIALOG. onStart and onStop raise
 * and lower InboxPage's overlay depth in pairs.
 */
package com.branezo.inky_secure.discovery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AddEmailSelectionPage extends AppCompatActivity {
	
	/**
	 * Filled once by addProviders in onCreate, in on-screen row order; the row click listener also
	 * scans it for the alternate provider.
	 */
	ArrayList<Provider> providers = new ArrayList<Provider>();
	
	private OnClickListener rowClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View button) {
			// Each row's tag is set to its Provider in onCreate, so the tapped view yields the
			// chosen provider directly.
			Provider chosen = (Provider)button.getTag();
			Intent manualSettings = new Intent(AddEmailSelectionPage.this, AddEmailAccountPage.class);
			manualSettings.putExtra("Provider", chosen);
			// Finds the entry whose name equals the email_alt_label string and sends it as
			// "AlternateProvider" alongside the chosen one. The first match wins, and the extra is
			// left out if no name matches.
			for(Provider p : providers) {
				if(getString(R.string.email_alt_label).equals(p.name)) {
					manualSettings.putExtra("AlternateProvider", p);
					break;
				}
			}
			AddEmailSelectionPage.this.startActivity(manualSettings);
			HashMap<String, String> discoveryParams = new HashMap<String, String>();
			discoveryParams.put("Provider", chosen.analyticsName);
			// Timed event: it stays open until the cancel button ends it with "Cancelled", or
			// AddEmailSuccessPage.launchNext ends it with "Success".
			FlurryAgent.logEvent("Start_Discovery", discoveryParams, true);
			// AddEmailServerDetailsPage, AddEmailSuccessPage and ColorSelectionPage finish
			// themselves at creation while this is still UNKNOWN.
			DiscoveryManager.requestState = DiscoveryPhase.SELECTING_ACCOUNT;
		}
	};
	
	/**
	 * Builds ten providers, and their insertion order is the row order on screen. Flags are set on
	 * the few that need them: OAuth and a sign-in button on Google, EWS on Exchange and Office
	 * 365, and noPasswordRequired on the last entry.
	 */
	private void addProviders() {
		Provider google = new Provider(getString(R.string.google), getString(R.string.added_google), "google", R.drawable.cinky_google);
		google.usesOAuth = true;
		google.signInButtonId = R.id.google_sign_in_button;
		google.authType = "google";
		providers.add(google);
		Provider exchange = new Provider(getString(R.string.exchange), getString(R.string.exchange_added), "exchange.com", R.drawable.cinky_exchange);
		exchange.isEws = true;
		providers.add(exchange);
		Provider o365 = new Provider(getString(R.string.office365), getString(R.string.office365), "office365.com", R.drawable.cinky_office365);
		o365.isEws = true;
		providers.add(o365);
		providers.add(new Provider(getString(R.string.outlook), getString(R.string.outlook_added), "outlook.com", R.drawable.cinky_outlook));
		providers.add(new Provider(getString(R.string.yahoo), getString(R.string.yahoo_added), "yahoo.com", R.drawable.cinky_yahoo));
		providers.add(new Provider(getString(R.string.icloud), getString(R.string.icloud), "icloud.com", R.drawable.cinky_icloud));
		providers.add(new Provider(getString(R.string.aol), getString(R.string.aol), "aol.com", R.drawable.cinky_aol));
		providers.add(new Provider(getString(R.string.fastmail), getString(R.string.fastmail), "fastmail.com", R.drawable.cinky_fastmail));
		// This entry's name must stay equal to email_alt_label, because the row click listener
		// finds the alternate provider by that string. Like the entry after it, it has a null
		// third argument.
		providers.add(new Provider(getString(R.string.email_alt_label), getString(R.string.email_alt_added), null, R.drawable.alt_provider_plus));
		Provider other = new Provider(getString(R.string.email_other), getString(R.string.email_other_added), null, R.drawable.closed_provider_cross);
		other.noPasswordRequired = true;
		providers.add(other);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == Constants.REQUEST_DIALOG) {
			// Only a "Positive" Selection extra with RESULT_OK opens the link; any other answer
			// does nothing.
			if(resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
				Uri launchUri = Uri.parse("http://inky.fastmail.fm");
				Intent inkyBetaPage = new Intent(Intent.ACTION_VIEW, launchUri);
				try {
					startActivity(inkyBetaPage);
				} catch(ActivityNotFoundException e) {
					// Retry only if some activity resolves the link; otherwise tell the user.
					Intent externalBrowser = new Intent(Intent.ACTION_VIEW, launchUri);
			        if(externalBrowser.resolveActivity(getPackageManager()) != null) {
			            startActivity(externalBrowser);
			        } else {
						AppHelper.showDialogRes(AddEmailSelectionPage.this, R.string.invalid_link_message, R.string.invalid_link_title);			        	
			        }
				}
			}
		} else {
			// Request codes other than REQUEST_DIALOG go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed() has begun finishing the page, and matches the cancel
		// button's reset of the session and state.
		DiscoveryManager.closeSession();
		DiscoveryManager.requestState = DiscoveryPhase.UNKNOWN;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_add_email_selection);
		
		LinearLayout accountRows = (LinearLayout)findViewById(R.id.accountRows);
		
		addProviders();
		for(int i = 0; i < providers.size(); i++) {
			Provider p = providers.get(i);
			// A fresh row is inflated for each provider and then filled with that provider's icon
			// and name.
			View accountRow = getLayoutInflater().inflate(R.layout.layout_email_add_row, null);
			((ImageView)accountRow.findViewById(R.id.providerIcon)).setImageResource(p.iconResId);
			((TextView)accountRow.findViewById(R.id.providerName)).setText(p.name);
			accountRow.setTag(p);
			accountRow.setOnClickListener(rowClickListener);
			accountRows.addView(accountRow);
		}
		
		Button cancel = (Button)findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View button) {
				
				// Cancel finishes the page, ends the timed discovery event marked as cancelled,
				// and resets the discovery state.
				AddEmailSelectionPage.this.finish();
				HashMap<String, String> discoveryParams = new HashMap<String, String>();
				discoveryParams.put("Cancelled", "True");
				FlurryAgent.endTimedEvent("Start_Discovery", discoveryParams);
				DiscoveryManager.closeSession();
				DiscoveryManager.requestState = DiscoveryPhase.UNKNOWN;
			}
		});
		
		Button betaInfo = (Button)findViewById(R.id.betaInfoButton);
		betaInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View button) {
				
				// The user's answer comes back to onActivityResult under Constants.REQUEST_DIALOG.
				DialogActivity.showOptionsDialog(AddEmailSelectionPage.this, null, Constants.REQUEST_DIALOG, getString(R.string.beta_dialog_label),
					getString(R.string.request_beta), null, getString(R.string.yes_button), getString(R.string.no_button), false, false);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with decrementOverlayDepth in onStop, so the depth returns to its old value once
		// the page is no longer visible.
		InboxPage.incrementOverlayDepth();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		InboxPage.decrementOverlayDepth();
	}
}
