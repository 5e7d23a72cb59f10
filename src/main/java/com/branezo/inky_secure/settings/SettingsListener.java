/*
 * Callback contract with two events: one reports a chosen name, the other a dismissal.
 */
package com.branezo.inky_secure.settings;

public interface SettingsListener
{
    void onItemSelected(String name);
    void onDismiss();
}
