/*
 * One list row: a section header, a divider, or a message or draft entry, where -1 marks an unset
 * id, index or count.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.composer.OutgoingMessage;

public class ListItem {

    boolean isHeader = false;
    boolean isDivider = false;
    int messageId = -1;
    int headerIndex = -1;
    int count = -1;
    boolean showCount;
    OutgoingMessage draft = null;

    ListItem() {}
}
