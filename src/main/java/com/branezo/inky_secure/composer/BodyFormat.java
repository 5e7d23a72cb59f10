/*
 * Enum with two values; no behaviour attached to either.
 */
package com.branezo.inky_secure.composer;

public enum BodyFormat {
    INITIAL,
    FULL
}
