package com.branezo.inky_secure.composer;

/**
 * Plain mutable holder. Fields stay null, 0 and false until assigned.
 */
public class SenderInfo {

    public String address;
    public int index;
    public boolean verified;
    public boolean known;
    // Sending state of a draft or outbox message, from the core's DraftActionStatus.
    public boolean queued;
    public int attempts;
    public boolean running;
}
