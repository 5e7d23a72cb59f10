/*
 * Callback that the settings fragment's host implements to learn that an account was removed.
 */
package com.branezo.inky_secure.settings;

public interface AccountSettingsListener
{
    void onAccountRemoved(String uuid);
}
