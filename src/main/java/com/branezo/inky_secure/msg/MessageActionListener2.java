/*
 * Callbacks the adapter's row click listeners invoke with a message id, plus a rank for expand and
 * collapse.
 */
package com.branezo.inky_secure.msg;

public interface MessageActionListener2 {
    void onMoreClicked(int messageId);
    void onFlagClicked(final int messageId);
    void onArchiveClicked(int messageId);
    void onExpandClicked(final int messagePosition, int rank);
    void onCollapseClicked(final int messagePosition, int rank);
}
