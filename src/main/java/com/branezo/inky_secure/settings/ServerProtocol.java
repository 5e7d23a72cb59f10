/*
 * Mail server protocols. parseProtocol matches the exact upper-case names and maps any other text,
 * including null, to UNKNOWN.
 */
package com.branezo.inky_secure.settings;

public enum ServerProtocol
{
    UNKNOWN,
    POP,
    IMAP,
    SMTP;

    public static ServerProtocol parseProtocol(String text)
    {
        return
                "POP".equals(text) ? POP :
                        "IMAP".equals(text) ? IMAP :
                                "SMTP".equals(text) ? SMTP : UNKNOWN;
    }
}
