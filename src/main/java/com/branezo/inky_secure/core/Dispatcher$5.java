package com.branezo.inky_secure.core;

/**
 * Tells the native core that the UI is ready.
 */
class Dispatcher$5 implements Runnable {

    final Dispatcher dispatcher;


    Dispatcher$5(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void run() {

        this.dispatcher.nativeInterface.jniOutUIReady();

    }

}
