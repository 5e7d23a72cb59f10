/*
 * Form for entering or editing incoming and outgoing mail server settings: user, password, port
 * and server for each side. The starting intent's action picks the mode. The update action
 * prefills users, ports and servers from extras and makes passwords optional. The fresh-entry
 * action copies one Password extra into both password fields. Saving checks the fields in order
 * and returns all eight values as a RESULT_OK intent. Finishing any other way reports
 * RESULT_CANCELED. User, password and server fields fill their empty counterparts when focus
 * changes.
 */
package com.branezo.inky_secure.discovery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

import java.util.regex.Pattern;

public class AddEmailManualEntryPage extends AppCompatActivity
{
	/**
	 * Fresh-entry action. The only extra it reads is Password, which is copied into both password
	 * fields.
	 */
	public final static String ACTION_SHOW_MANUAL_ENTRY = "com.branezo.inky_secure.SHOW_MANUAL_ENTRY";
	/**
	 * Action of the result intent handed back to the caller on a valid save.
	 */
	public final static String ACTION_MANUAL_ENTRY_RESULTS = "com.branezo.inky_secure.MANUAL_ENTRY_RESULTS";
	/**
	 * Update action. It lets the page open when no discovery request is active, and it makes both
	 * passwords optional on save.
	 */
	public final static String ACTION_MAN_SETTINGS_UPDATE = "com.branezo.inky_secure.MAN_SETTINGS_UPDATE";

	/**
	 * Extra keys used to prefill the form in update mode and to return values on save. The PASS
	 * keys are only written to the result and never read into the form.
	 */
	public final static String EXTRA_INC_PASS = "IncPass";
	public final static String EXTRA_INC_PORT = "IncPort";
	public final static String EXTRA_INC_SERVER = "IncServer";
	public final static String EXTRA_INC_USER = "IncUser";

	public final static String EXTRA_OUT_PASS = "OutPass";
	public final static String EXTRA_OUT_PORT = "OutPort";
	public final static String EXTRA_OUT_SERVER = "OutServer";
	public final static String EXTRA_OUT_USER = "OutUser";

    private TextView title;
    /**
     * Set before any intent values are read, so later calls return at once even if the intent was
     * null.
     */
    private boolean pageConfigured;
    
	EditText incomingPassword;	 
	EditText incomingPort; 
	EditText incomingServer;
	EditText incomingUser;
	EditText outgoingPassword;
	EditText outgoingPort; 
	EditText outgoingServer;
	EditText outgoingUser;
	/**
	 * True only in update mode; it skips both empty-password checks on save.
	 */
	boolean isSettingsUpdate;
	private Button saveButton;
  
    private BroadcastReceiver alertReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action != null && "com.branezo.inky_secure.SHOW_ALERT".equals(action))
				AppHelper.showAlert(AddEmailManualEntryPage.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
		}
	};
	
	/**
	 * Runs from onCreate and is called again on every onResume, but applies the intent values
	 * only once per instance so edits made by the user are kept when the page resumes.
	 */
	private void configurePage()
	{
		if (pageConfigured)
			return;
		pageConfigured = true;
        Intent intent = getIntent();
        // With a null intent the form stays empty with its layout hints, and the page remains
        // open.
        if (intent == null)
            Log.e("AddEmailManualEntryPage::configurePage", "Received null intent");
        else
        {
	        // Three cases: the update action, the fresh-entry action, and any other action, which
	        // leaves the form blank and only logs a warning.
	        String action = intent.getAction();
	        if (ACTION_MAN_SETTINGS_UPDATE.equals(action))
	        {	
	        	isSettingsUpdate = true;
	        	// Only update mode retitles the page and sets password hints. Fresh entry leaves
	        	// the password hints untouched.
	        	title.setText(R.string.add_email_man_update_title);
	        	incomingServer.setHint(R.string.add_email_man_server_hint);
	        	incomingUser.setHint(R.string.add_email_man_username_hint);
	        	incomingPassword.setHint(R.string.add_email_man_password_hint);
	        	incomingPort.setHint(R.string.add_email_man_port_hint);
	        	outgoingServer.setHint(R.string.add_email_man_server_hint);
	        	outgoingUser.setHint(R.string.add_email_man_username_hint);
	        	outgoingPassword.setHint(R.string.add_email_man_password_hint);
	        	outgoingPort.setHint(R.string.add_email_man_port_hint);
	        	if (intent.hasExtra(EXTRA_INC_USER))
	        		incomingUser.setText(intent.getStringExtra(EXTRA_INC_USER));
	        	if (intent.hasExtra(EXTRA_INC_PORT))
	        	{
	        		String port = intent.getStringExtra(EXTRA_INC_PORT);
	        		// A port of "0" is shown as an empty field so that the port hint appears. For
	        		// example, "993" is kept and "0" becomes "".
	        		if ("0".equals(port))
	        			port = "";
	        		incomingPort.setText(port);
	        	}
	        	if (intent.hasExtra(EXTRA_INC_SERVER))
	        		incomingServer.setText(intent.getStringExtra(EXTRA_INC_SERVER));
	        	if (intent.hasExtra(EXTRA_OUT_USER))
	        		outgoingUser.setText(intent.getStringExtra(EXTRA_OUT_USER));
	        	if (intent.hasExtra(EXTRA_OUT_PORT))
	        	{
	        		String port = intent.getStringExtra(EXTRA_OUT_PORT);
	        		if ("0".equals(port))
	        			port = "";
	        		outgoingPort.setText(port);
	        	}
	        	if (intent.hasExtra(EXTRA_OUT_SERVER))
	        		outgoingServer.setText(intent.getStringExtra(EXTRA_OUT_SERVER));
	        }
	        else if (ACTION_SHOW_MANUAL_ENTRY.equals(action))
	        {	
	        	incomingServer.setHint(R.string.add_email_man_server_hint);
	        	incomingUser.setHint(R.string.add_email_man_username_hint);
	        	incomingPort.setHint(R.string.add_email_man_port_hint);
	        	outgoingServer.setHint(R.string.add_email_man_server_hint);
	        	outgoingUser.setHint(R.string.add_email_man_username_hint);
	        	outgoingPort.setHint(R.string.add_email_man_port_hint);
	            // The same password seeds both sides. The focus listeners would copy it too, but
	            // only into an empty field.
	            if (intent.hasExtra("Password"))
	            {	
	        		String pwd = intent.getStringExtra("Password");		        		
	            	incomingPassword.setText(pwd);
	            	outgoingPassword.setText(pwd);
	            }
	        }
	        else
	        	Log.w("AddEmailManualEntryPage::onCreate", "Showing AddEmailManualEntry page without valid intent");
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Worked out before the state check, so update mode opens even when the discovery state is
        // UNKNOWN.
        boolean manualSettings = getIntent() != null &&
        						getIntent().getAction() != null &&
        						ACTION_MAN_SETTINGS_UPDATE.equals(getIntent().getAction());
        
        if (DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN && !manualSettings)        		
			finish();
		else        
		{
		    setContentView(R.layout.add_email_manual_entry_activity);
	    	
		    title = (TextView) findViewById(R.id.add_email_man_abled_title);
		    incomingUser = (EditText) findViewById(R.id.add_email_man_incoming_username);
		    incomingPassword = (EditText) findViewById(R.id.add_email_man_incoming_password);
		    incomingPort = (EditText) findViewById(R.id.add_email_man_incoming_port);
		    incomingServer = (EditText) findViewById(R.id.add_email_man_incoming_server);
		    outgoingUser = (EditText) findViewById(R.id.add_email_man_outgoing_username);
		    outgoingPassword = (EditText) findViewById(R.id.add_email_man_outgoing_password);
		    outgoingPort = (EditText) findViewById(R.id.add_email_man_outgoing_port);
		    outgoingServer = (EditText) findViewById(R.id.add_email_man_outgoing_server);
	        saveButton = (Button) findViewById(R.id.add_email_man_ok);
	        Button cancelButton = (Button) findViewById(R.id.add_email_man_cancel);
	        cancelButton.setOnClickListener(new View.OnClickListener()
	        {
	  			@Override
	  			public void onClick(View view)
	  		    {
	  				finish();					
	  		    }
	  		});	
	        
	        // Called after the views are bound because configurePage writes into them. Its later
	        // call from onResume returns early.
	        configurePage();
	        // Default result, so closing by cancel or back reports RESULT_CANCELED. Only a valid
	        // save replaces it.
	        setResult(Activity.RESULT_CANCELED);
	        
    		saveButton.setOnClickListener(new View.OnClickListener()
	        {	  					
	  			@Override
	  			public void onClick(View view)
	  		    {
	  				// Checks run in this order and stop at the first failure: incoming password
	  				// (fresh entry only), incoming port, outgoing password (fresh entry only),
	  				// outgoing port.
	  				if (!isSettingsUpdate && incomingPassword.getText().toString().trim().isEmpty())
						  AppHelper.showDialogRes(AddEmailManualEntryPage.this, R.string.title_dialog_warning, R.string.invalid_empty_field);
					else
					{
						String port = incomingPort.getText().toString().trim();
						// Rejects any character other than digits, commas and spaces. For example,
						// "993" and "465, 587" pass and "99a" fails. An empty port is allowed.
						if (port.length() > 0 && Pattern.compile("[^0-9, ]").matcher(port).find())
							AppHelper.showDialogRes(AddEmailManualEntryPage.this, R.string.title_dialog_error, R.string.invalid_numeric_field);
						else if (!isSettingsUpdate && outgoingPassword.getText().toString().trim().isEmpty())				
							AppHelper.showDialogRes(AddEmailManualEntryPage.this, R.string.title_dialog_warning, R.string.invalid_empty_outgoing_field);
						else
						{
							port = outgoingPort.getText().toString().trim();
							if (port.length() > 0 && Pattern.compile("[^0-9, ]").matcher(port).find())
								AppHelper.showDialogRes(AddEmailManualEntryPage.this, R.string.title_dialog_error, R.string.invalid_numeric_outgoing_field);	
							else
							{
								// Values are returned as typed, not trimmed. Empty fields come
								// back as empty strings.
								Intent data = new Intent(ACTION_MANUAL_ENTRY_RESULTS);
								data.putExtra(EXTRA_INC_USER, incomingUser.getText().toString());
								data.putExtra(EXTRA_INC_PASS, incomingPassword.getText().toString());
								data.putExtra(EXTRA_INC_PORT, incomingPort.getText().toString());
								data.putExtra(EXTRA_INC_SERVER, incomingServer.getText().toString());
								data.putExtra(EXTRA_OUT_USER, outgoingUser.getText().toString());
								data.putExtra(EXTRA_OUT_PASS, outgoingPassword.getText().toString());
								data.putExtra(EXTRA_OUT_PORT, outgoingPort.getText().toString());
								data.putExtra(EXTRA_OUT_SERVER, outgoingServer.getText().toString());
								// The caller receives this result only if it started the page for
								// a result.
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}
					}
	  		    }
	  		});	
    		
    		// Copy the value into the empty counterpart field on focus change
    		incomingUser.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				// hasFocus is ignored, so the copy runs both when focus is gained and when it
    				// is lost. It writes only into an empty field, so values the user typed are
    				// never overwritten.
    				Editable text = outgoingUser.getText();
    				if (text.length() == 0)
    					outgoingUser.setText(incomingUser.getText().toString());
    			}
    		});
    		// Each pair mirrors in both directions, so whichever side is filled first seeds the
    		// other.
    		outgoingUser.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				Editable text = incomingUser.getText();
    				if (text.length() == 0)
    					incomingUser.setText(outgoingUser.getText().toString());
    			}
    		});
    		incomingPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				Editable text = outgoingPassword.getText();
    				if (text.length() == 0)
    					outgoingPassword.setText(incomingPassword.getText().toString());
    			}
    		});
    		outgoingPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				Editable text = incomingPassword.getText();
    				if (text.length() == 0)
    					incomingPassword.setText(outgoingPassword.getText().toString());
    			}
    		});
    		// Ports are not mirrored; only the user, password and server fields have these
    		// listeners.
    		incomingServer.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				Editable text = outgoingServer.getText();
    				if (text.length() == 0)
    					outgoingServer.setText(incomingServer.getText().toString());
    			}
    		});
    		outgoingServer.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
    			@Override
    			public void onFocusChange(View v, boolean hasFocus)
    			{
    				Editable text = incomingServer.getText();
    				if (text.length() == 0)
    					incomingServer.setText(outgoingServer.getText().toString());
    			}
    		});    		
		}
	}	
	
	/**
	 * Undoes the registration made in onResume, so alerts reach this page only while it is in the
	 * foreground.
	 */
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
        // Intent values are applied only once per instance; see configurePage.
        configurePage();
    }    
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Balanced by the decrement in onStop, keeping the inbox overlay depth paired with this
        // page's started state.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
