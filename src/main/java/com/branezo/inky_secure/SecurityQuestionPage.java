/*
 * Collects a security question and its answer and hands them to InkyInterfaceService as a
 * SEC_QUEST_ANSWER request, then closes the page. The save button sends both texts with an empty
 * response, but only when neither field is blank after trimming. The skip button sends an empty
 * question and answer with the response "SKIPPED". The user name is copied unchanged from the
 * intent that opened this page. InboxPage's overlay depth is raised in onStart and lowered again
 * in onStop, so the two stay balanced.
 */
package com.branezo.inky_secure;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.branezo.inky_secure.helper.AppHelper;

/**
 * Asks the user "UserName" to set a security question and its answer, used later to reset a
 * forgotten password. Skipping sends the "SKIPPED" response instead of an answer.
 */
public class SecurityQuestionPage extends AppCompatActivity {
    EditText questionInput;
    EditText answerInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_security_question);
        questionInput = (EditText) findViewById(R.id.security_question_input);
        answerInput = (EditText) findViewById(R.id.security_answer_input);
        findViewById(R.id.security_question_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming is used only for this check. The texts are sent untrimmed, so an answer
                // typed as " blue " keeps its spaces.
                if (questionInput.getText().toString().trim().isEmpty() || answerInput.getText().toString().trim().isEmpty())
                    AppHelper.showToastRes(SecurityQuestionPage.this, R.string.security_question_missing, true);
                else
                    sendAnswer(questionInput.getText().toString(), answerInput.getText().toString(), "");
            }
        });
        findViewById(R.id.security_question_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswer("", "", "SKIPPED");
            }
        });
    }

    /**
     * finish runs right after startService. The page therefore closes as soon as the request is
     * handed off, and no result of the request comes back to it.
     */
    final void sendAnswer(String question, String answer, String response) {
        Intent intent = new Intent(this, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.SEC_QUEST_ANSWER);
        intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
        intent.putExtra("Question", question);
        intent.putExtra("Answer", answer);
        intent.putExtra("Response", response);
        startService(intent);
        finish();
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
