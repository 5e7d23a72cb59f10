/*
 * Sends a MailchimpSignup command to the native core, carrying a JSON object with "all" set to
 * true and the given email.
 */
package com.branezo.inky_secure.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class MailchimpSignupRunnable implements Runnable {

    final Dispatcher dispatcher;
    final String email;

    MailchimpSignupRunnable(Dispatcher dispatcher, String email) {

        super();

        this.dispatcher = dispatcher;
        this.email = email;

    }


    @Override
    public void run() {
        try {

            JSONObject request = new JSONObject();
            request.put("all", true);
            request.put("email", this.email);
            this.dispatcher.nativeInterface.jniOutSendUIJsonToCore("MailchimpSignup", request.toString());

        } catch (JSONException localJSONException) {

            // A JSONException is only logged, so in that case the core is sent nothing.
            Log.e("Dispatcher::mailChimpSignup", localJSONException.toString());
        }
    }

}
