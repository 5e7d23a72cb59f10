/*
 * Converts between message types and lowercase tags. Since toString is overridden, printing
 * REPLY_ALL gives "replyall", not the constant name.
 */
package com.branezo.inky_secure.composer;

public enum MessageType {
    NEW, REPLY, REPLY_ALL, FORWARD, DRAFT;

    /**
     * Null or any unmatched string maps to NEW. For example, fromValue("replyall") gives REPLY_ALL
     * and fromValue("Reply") gives NEW.
     */
    public static MessageType fromValue(String value) {
        return "new".equals(value) ? MessageType.NEW :
                "reply".equals(value) ? MessageType.REPLY :
                        "replyall".equals(value) ? MessageType.REPLY_ALL :
                                "forward".equals(value) ? MessageType.FORWARD :
                                        "draft".equals(value) ? MessageType.DRAFT :
                                                MessageType.NEW;
    }

    /**
     * Inverse of fromValue: each constant yields the tag fromValue maps back to it.
     */
    public String toString() {
        return (this == MessageType.NEW) ? "new" :
                (this == MessageType.REPLY) ? "reply" :
                        (this == MessageType.REPLY_ALL) ? "replyall" :
                                (this == MessageType.FORWARD) ? "forward" :
                                        (this == MessageType.DRAFT) ? "draft" : null;
    }
}
