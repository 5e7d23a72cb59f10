package com.branezo.inky_secure.composer;

/**
 * Plain mutable holder. Fields stay null, 0 and false until assigned.
 */
public class SenderInfo {

    public String address;
    public int index;
    public boolean verified;
    public boolean known;
}
