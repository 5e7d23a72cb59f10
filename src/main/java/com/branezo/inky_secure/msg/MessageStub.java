/*
 * Declares an empty class with no state or behaviour.
 */
package com.branezo.inky_secure.msg;

public class MessageStub {
}
