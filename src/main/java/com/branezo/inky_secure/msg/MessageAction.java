/*
 * Actions offered on a message, each carried by an ActionItem in the action list.
 */
package com.branezo.inky_secure.msg;

/**
 * Message Actions
 */
public enum MessageAction
{
    MOVE_TO_FOLDER,
    REPORT_SPAM,
    BLOCK_SENDER,
    RELEVANCE,
    MARK_READ,
    FLAG_MESSAGE,
    QUICK_REPLY
}
