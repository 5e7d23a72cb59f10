/*
 * In dual-pane layouts, DETAIL pages use the right container.
 */
package com.branezo.inky_secure;

public enum ViewMode {
    LIST,
    DETAIL
}
