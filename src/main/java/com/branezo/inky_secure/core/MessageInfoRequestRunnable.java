/*
 * When notify is true, asks InkyInterfaceService for message info on the GUIDs held in the view's
 * guidBuffer, without parts, snippets or HTML snippets; when it is false, run does nothing.
 */
package com.branezo.inky_secure.core;

import android.content.Intent;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

class MessageInfoRequestRunnable implements Runnable {

    final  CoreView  view;
    final   boolean   notify;


    MessageInfoRequestRunnable(CoreView coreView, boolean notify) {

        this.view = coreView;
        this.notify =notify;

    }


    @Override
    public void run() {

        if (this.notify) {
            Intent serviceIntent = new Intent(CoreView.appContext, InkyInterfaceService.class);
            serviceIntent.putExtra("CoreRequestType", ServiceRequest.REQUEST_MESSAGE_INFO);
            // The buffer is read when run executes, so the request carries its contents at that
            // moment, not at construction.
            serviceIntent.putExtra("GUIDs", this.view.guidBuffer.toString());
            serviceIntent.putExtra("RequestParts", false);
            serviceIntent.putExtra("RequestSnippets", false);
            serviceIntent.putExtra("RequestHtmlSnippets", false);
            CoreView.appContext.startService(serviceIntent);
        }
    }
}
