/*
 * Tells the native core the UI is ready by calling jniOutUIReady through the dispatcher's
 * NativeInterface.
 */
package com.branezo.inky_secure.core;

class UiReadyRunnable implements Runnable {

    final Dispatcher dispatcher;


    UiReadyRunnable(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void run() {

        this.dispatcher.nativeInterface.jniOutUIReady();

    }

}
