package com.branezo.inky_secure;

/**
 * Contact settings held in UserProfile.contactSettings; nothing reads any value from it yet.
 */
public class ContactSettings {
}
