/*
 * Declares an empty public class with no fields or methods.
 */
package com.branezo.inky_secure.settings;

public class SettingsPlaceholder
{
}
