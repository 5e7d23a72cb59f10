package com.branezo.inky_secure.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Same QUEUED_INTENTS broadcast as Dispatcher$1, again using only Dispatcher's static context.
 */
class Dispatcher$2 implements Runnable {

    final Dispatcher dispatcher;


    Dispatcher$2(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void run() {

        Intent broadcastEvent = new Intent("com.branezo.inky_secure.QUEUED_INTENTS");
        LocalBroadcastManager.getInstance(Dispatcher.context).sendBroadcast(broadcastEvent);

    }

}
