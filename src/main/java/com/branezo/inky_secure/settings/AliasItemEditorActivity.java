/*
 * Edits one alias's name, email and signature and returns them to the caller as an activity
 * result. Fields are prefilled from the launching intent's extras. The Position extra is sent back
 * unchanged so the caller knows which alias to update, and -1, also used when no position is
 * given, marks a new alias.
 */
package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

public class AliasItemEditorActivity extends AppCompatActivity
{
    int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by Cancel, Back or any path other than Confirm returns no
        // data.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_alias_item_editor);

        final EditText nameText = (EditText)findViewById(R.id.alias_name_editor);
        final EditText emailText = (EditText)findViewById(R.id.alias_email_editor);
        final EditText signatureText = (EditText)findViewById(R.id.alias_signature_editor);
        Button cancelButton = (Button)findViewById(R.id.alias_item_cancel_button);
        Button confirmButton = (Button)findViewById(R.id.alias_item_confirm_button);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();

                intent.putExtra("Name", nameText.getText().toString());
                intent.putExtra("Email", emailText.getText().toString());
                intent.putExtra("Signature", signatureText.getText().toString());
                // Read from the field at click time, after onCreate has filled it from the intent.
                intent.putExtra("Position", position);

                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });

        Intent intent = getIntent();
        if(intent.hasExtra("Name")) nameText.setText(intent.getStringExtra("Name"));
        if(intent.hasExtra("Email")) emailText.setText(intent.getStringExtra("Email"));
        if(intent.hasExtra("Signature")) signatureText.setText(intent.getStringExtra("Signature"));
        // A Position extra is used as given, -1 included, and without one the alias counts as new.
        if(intent.hasExtra("Position")) position = intent.getIntExtra("Position", -1);
        else position = -1;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Counted in the inbox page's overlay depth while started, paired with the decrement in
        // onStop.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
