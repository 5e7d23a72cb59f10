package com.branezo.inky_secure.msg;

/**
 * Defines the interface to process results through a callback function.
 */
public interface Callback {

    /**
     * Interface function to process input result from caller.
     *
     * @param result The result value
     */
    public void accept(Object result);

}
