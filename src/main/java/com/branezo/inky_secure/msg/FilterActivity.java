/*
 * Lets the user pick how a message list is grouped and sorted, and returns the choice to the
 * caller. Each option radio button carries a string tag, and tapping one finishes the activity
 * with that tag under the "Result" extra; leaving any other way returns RESULT_CANCELED. The
 * current settings arrive as the GroupBySetting and SortBySetting extras and are shown as checked
 * buttons. Some sort orders fix the grouping and lock the group options.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FilterActivity extends android.support.v7.app.AppCompatActivity {
	private RadioButton conversationOption;
	private RadioButton messageOption;
	private RadioButton senderOption;
	private RadioButton extraOption;

	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The tag set in onCreate is the value sent back, so a view without a String tag would
			// return null.
			finishWithResult((String)view.getTag());
		}
	};

	private View.OnClickListener subjectClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finishWithResult((String)view.getTag());
		}
	};

	// Private Methods
	private void finishWithResult(String value) {
		// The caller receives one value per launch; tapping the time option returns "Time".
		Intent data = new Intent();
		data.putExtra("Result", value);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Disables the four group-by buttons, used when the sort order dictates the grouping.
	 */
	private void disableOptions() {
		conversationOption.setEnabled(false);
		messageOption.setEnabled(false);
		senderOption.setEnabled(false);
		extraOption.setEnabled(false);
	}

	// Protected Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that leaving by back, or without a tap, reports a cancel.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_filter);

		RadioGroup groupBy = (RadioGroup) findViewById(R.id.group_by_options);
		conversationOption = (RadioButton) findViewById(R.id.group_by_conversation);
		conversationOption.setOnClickListener(optionClickListener);
		// Each tag is the exact string returned to the caller, so changing a tag changes the
		// result.
		conversationOption.setTag("Conversation");

		messageOption = (RadioButton) findViewById(R.id.group_by_message);
		messageOption.setOnClickListener(optionClickListener);
		messageOption.setTag("Message");

		senderOption = (RadioButton) findViewById(R.id.group_by_sender);
		senderOption.setOnClickListener(optionClickListener);
		senderOption.setTag("Sender");

		// extraOption gets no listener or tag. It is shown and checked only for subject sorting.
		extraOption = (RadioButton) findViewById(R.id.group_by_subject);

		RadioButton relevanceOption = (RadioButton) findViewById(R.id.sort_by_relevance);
		relevanceOption.setOnClickListener(optionClickListener);
		relevanceOption.setTag("Relevance");

		RadioButton timeOption = (RadioButton) findViewById(R.id.sort_by_time);
		timeOption.setOnClickListener(optionClickListener);
		timeOption.setTag("Time");

		RadioButton subjectOption = (RadioButton) findViewById(R.id.sort_by_conversation_subject);
		// Subject has its own listener, which returns the tag the same way optionClickListener
		// does.
		subjectOption.setOnClickListener(subjectClickListener);
		subjectOption.setTag("Subject");

		RadioButton authorOption = (RadioButton) findViewById(R.id.sort_by_author);
		authorOption.setOnClickListener(optionClickListener);
		authorOption.setTag("Author");

		RadioButton sizeOption = (RadioButton) findViewById(R.id.sort_by_size);
		sizeOption.setOnClickListener(optionClickListener);
		sizeOption.setTag("Size");

		// Either extra may be absent. The comparisons below call equals on the constants, so a
		// null setting checks nothing.
		String groupBySetting = getIntent().getStringExtra("GroupBySetting");
		String sortBySetting = getIntent().getStringExtra("SortBySetting");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Username", UserProfile.idPrefix);
		FlurryAgent.setReportLocation(true);
		FlurryAgent.logEvent("Hack Attempt", params);
		Log.e("You should not be here", "Exiting now");

		Log.e("Group by is", groupBySetting);
		Log.e("Sort by is", sortBySetting);

		// Set current group by option
		if ("$conversation".equals(groupBySetting)) {
			conversationOption.setChecked(true);
		} else if ("$mid".equals(groupBySetting)) {
			messageOption.setChecked(true);
		} else if ("$sender".equals(groupBySetting)) {
			senderOption.setChecked(true);
		}

		// Author sorting forces Sender grouping, size sorting forces Message grouping, and subject
		// sorting shows and checks the extra option. Each of these then disables the group buttons
		// so the pairing cannot be changed here.
		if ("author".equals(sortBySetting)) {
			authorOption.setChecked(true);
			senderOption.setChecked(true);
			disableOptions();
		} else if ("relevance".equals(sortBySetting)) {
			relevanceOption.setChecked(true);
		} else if ("subject".equals(sortBySetting)) {
			subjectOption.setChecked(true);
			extraOption.setVisibility(View.VISIBLE);
			extraOption.setChecked(true);
			disableOptions();
		} else if ("time".equals(sortBySetting)) {
			timeOption.setChecked(true);
		} else if ("size".equals(sortBySetting)) {
			sizeOption.setChecked(true);
			messageOption.setChecked(true);
			disableOptions();
		}
	}
}
