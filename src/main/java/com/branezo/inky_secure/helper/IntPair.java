/*
 * Mutable holder for two int values, first and second.
 */
package com.branezo.inky_secure.helper;

class IntPair {
    public int first;
    public int second;
}
