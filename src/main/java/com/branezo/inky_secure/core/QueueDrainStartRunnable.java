/*
 * Sends a local broadcast with action com.branezo.inky_secure.QUEUED_INTENTS through
 * Dispatcher.context; LocalBroadcastManager delivers it only to receivers registered in this app's
 * process.
 */
package com.branezo.inky_secure.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class QueueDrainStartRunnable implements Runnable {

    final Dispatcher dispatcher;


    QueueDrainStartRunnable(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void run() {

        Intent broadcastEvent = new Intent("com.branezo.inky_secure.QUEUED_INTENTS");
        LocalBroadcastManager.getInstance(Dispatcher.context).sendBroadcast(broadcastEvent);

    }

}
