/*
 * Sends the QUEUED_INTENTS local broadcast each time it runs, with no extras attached.
 */
package com.branezo.inky_secure.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Same QUEUED_INTENTS broadcast as QueueDrainStartRunnable, again using only Dispatcher's static context.
 */
class QueueDrainRetryRunnable implements Runnable {

    final Dispatcher dispatcher;


    QueueDrainRetryRunnable(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void run() {

        Intent broadcastEvent = new Intent("com.branezo.inky_secure.QUEUED_INTENTS");
        // Dispatcher.context must already be set when this runs, because getInstance reads it.
        LocalBroadcastManager.getInstance(Dispatcher.context).sendBroadcast(broadcastEvent);

    }

}
