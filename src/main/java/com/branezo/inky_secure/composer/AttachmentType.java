/*
 * Selects label and row-click behaviour in AttachmentAdapter.
 */
package com.branezo.inky_secure.composer;

public enum AttachmentType { OUTGOING, INCOMING }
