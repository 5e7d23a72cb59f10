/*
 * Shows the HTML passed in the Content extra inside a WebView, with a button that closes the page.
 * The screen has no title bar. It closes at once when the discovery state is UNKNOWN. While
 * resumed, it shows alerts sent by local broadcast. Between onStart and onStop it holds one
 * increment of the inbox's overlay depth.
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
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

public class AddEmailInfoPage extends AppCompatActivity
{
	private BroadcastReceiver alertReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action))
				AppHelper.showAlert(AddEmailInfoPage.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to run before any content is set; here it comes even before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN)        		
			finish();
		else        
		{
	        setContentView(R.layout.add_email_info_activity);
	        
	        Button closeButton = (Button) findViewById(R.id.add_email_info_ok);
	        closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
	        // The Content extra becomes the page body. If the extra is missing, string
	        // concatenation inserts the text "null".
	        String html = "<html><head></head><body>" + getIntent().getStringExtra("Content") + "</body></html>";
	        WebView email = (WebView) findViewById(R.id.add_email_info_text);
	        // With a null base URL, relative links in the content have nothing to resolve against.
	        // The data is read as UTF-8 HTML.
	        email.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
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
        // Paired with the decrement in onStop, so each started period adds exactly one to the
        // overlay depth.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }    
}
