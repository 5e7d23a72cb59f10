package com.branezo.inky_secure.msg;

/**
 * Broadcast action names for service responses about messages.
 */
public class MessageBroadcast {
    public static String serviceResponseAction = "com.branezo.inky_secure.SERVICE_RESPONSE";
}
