/*
 * Holds one account's settings. fromJson loads them from a JSON string, toJson writes them back,
 * and a secure mode flag lives in the app's private shared preferences.
 * UserProfile.mailboxesByUuid must be filled before fromJson runs, because fromJson checks the
 * notification mailbox choice against it. toJson writes every field but fromJson reads only some,
 * so uuid, partTimeLimit, networkChunkSize, useSystemNotifier, showUid and showRowNumber keep
 * their current values across a load.
 */
package com.branezo.inky_secure;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettings {
	public String name = "Android";
	public int lastLogin;
	public boolean suppressSecurityPrompt;
	public String uuid = "11223344";
	public int cpuUsageLimit = 25;
	public int storageLimit = 6;
	public int partTimeLimit = 1;
	public int networkUsageLimit = 25;
	public int networkChunkSize;
	public boolean allowMeteredBandwidth = false;
	public int unthrottledCpuUsageLimit = 75;
	public int unthrottledStartupDuration = 10;
	public int unthrottledNewMailDuration = 5;
	public boolean fetchUndisplayedFolders = false;
	public boolean newMailSound = true;
	public boolean useSystemNotifier;
	public boolean showUid;
	public boolean showRowNumber;
	public String appUuidForNewMailNotifications = "unified";

	/**
	 * A key that is missing or JSON null gives 0, false or an empty name, not the field's initial
	 * value. So {"cpu_usage_limit": null} sets cpuUsageLimit to 0 rather than 25, and newMailSound
	 * becomes false. A value that can't be converted makes the get call throw JSONException, and
	 * the fields already assigned keep their new values.
	 */
	public void fromJson(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		lastLogin = jsonObj.isNull("last_login") ? 0 : jsonObj.getInt("last_login");
		suppressSecurityPrompt = !jsonObj.isNull("suppress_security_prompt") && jsonObj.getBoolean("suppress_security_prompt");
		cpuUsageLimit = jsonObj.isNull("cpu_usage_limit") ? 0 : jsonObj.getInt("cpu_usage_limit");
		storageLimit = jsonObj.isNull("storage_limit") ? 0 : jsonObj.getInt("storage_limit");
		networkUsageLimit = jsonObj.isNull("network_usage_limit") ? 0 : jsonObj.getInt("network_usage_limit");
		allowMeteredBandwidth = !jsonObj.isNull("allow_metered_bandwidth") && jsonObj.getBoolean("allow_metered_bandwidth");
		unthrottledCpuUsageLimit = jsonObj.isNull("unthrottled_cpu_usage_limit") ? 0 : jsonObj.getInt("unthrottled_cpu_usage_limit");
		unthrottledStartupDuration = jsonObj.isNull("unthrottled_startup_duration") ? 0 : jsonObj.getInt("unthrottled_startup_duration");
		unthrottledNewMailDuration = jsonObj.isNull("unthrottled_new_mail_duration") ? 0 : jsonObj.getInt("unthrottled_new_mail_duration");
		fetchUndisplayedFolders = !jsonObj.isNull("fetch_undisplayed_folders") && jsonObj.getBoolean("fetch_undisplayed_folders");
		newMailSound = !jsonObj.isNull("new_mail_sound") && jsonObj.getBoolean("new_mail_sound");
		appUuidForNewMailNotifications = jsonObj.isNull("app_UUID_for_new_mail_notifications") ?
				"unified" : jsonObj.getString("app_UUID_for_new_mail_notifications");

		// A stored mailbox id survives only if some loaded mailbox has that uuid. Otherwise, and
		// whenever no mailboxes are loaded, the setting falls back to "unified".
		boolean uuidValid = false;
		for (Mailbox box : UserProfile.mailboxesByUuid.values()) {
			if (appUuidForNewMailNotifications.equals(box.uuid)) {
				uuidValid = true;
				break;
			}
		}
		if (!uuidValid) appUuidForNewMailNotifications = "unified";
	}

	/**
	 * Holds only the result of the last toggle; isSecureMode ignores it and reads the stored
	 * preference.
	 */
	private boolean secureMode = false;
	/**
	 * Reads the stored secure mode flag
	 * @return boolean - returns true if secure mode is enabled
	 */
	public boolean isSecureMode() {
		SharedPreferences settings = UserProfile.appContext.getSharedPreferences(Constants.preferencesName, Context.MODE_PRIVATE);
		return settings.getBoolean(Constants.notificationsDisabledKey, false);
	}

	/**
	 * Toggle secure mode
	 * @return boolean - returns true if secure mode is now enabled
	 */
	public boolean toggleSecureMode() {
		// The flip starts from the persisted value, not the field. apply() updates the in-memory
		// preferences at once and writes to disk asynchronously, so an immediate isSecureMode call
		// already sees the new value.
		secureMode = !isSecureMode();
		SharedPreferences settings = UserProfile.appContext.getSharedPreferences(Constants.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.notificationsDisabledKey, secureMode);
		editor.apply();
		return secureMode;
	}

	/**
	 * The chained puts work because JSONObject.put returns the same object. The result is one
	 * compact JSON string with every field under its snake_case key.
	 */
	public String toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("uuid", uuid)
				.put("name", name)
				.put("last_login", lastLogin)
				.put("suppress_security_prompt", suppressSecurityPrompt)
				.put("cpu_usage_limit", cpuUsageLimit)
				.put("storage_limit", storageLimit)
				.put("part_time_limit", partTimeLimit)
				.put("network_usage_limit", networkUsageLimit)
				.put("network_chunk_size", networkChunkSize)
				.put("allow_metered_bandwidth", allowMeteredBandwidth)
				.put("unthrottled_cpu_usage_limit", unthrottledCpuUsageLimit)
				.put("unthrottled_startup_duration", unthrottledStartupDuration)
				.put("unthrottled_new_mail_duration", unthrottledNewMailDuration)
				.put("fetch_undisplayed_folders", fetchUndisplayedFolders)
				.put("new_mail_sound", newMailSound)
				.put("use_system_notifier", useSystemNotifier)
				.put("show_uid", showUid)
				.put("show_row_number", showRowNumber)
				.put("app_UUID_for_new_mail_notifications", appUuidForNewMailNotifications);
		return jsonObj.toString();
	}
}
