/*
 * Definition of one mailbox view, identified by uuid, which toJson turns into a JSON object for
 * storage. toJson logs and returns null when the uuid or label is missing or the label is blank,
 * so callers must check the result. toJson never writes several fields, such as viewType,
 * position, hidden and messageCount.
 */
package com.branezo.inky_secure;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mailbox {
	public String uuid;
	public String viewLabel;
	public String description;
	public String sourceName;
	public int viewType;
	public String iconId;
	public String colorName;
	public boolean enabled;
	public String criterion;
	public String basis;
	public String presentation;
	public int limit;
	public int rowLimitIndex;
	public int sortIndex;
	public boolean notify;
	public String sourceUuid;
	public int position;
	public boolean hidden;
	public int messageCount;
	public boolean newMail;

	public ArrayList<ExpressionField> searchTokens = new ArrayList<ExpressionField>();

	public Mailbox(String uuid) {
		this.uuid = uuid;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObj = null;
		if (uuid == null) {
			Log.e("Mailbox:toJSON", "NULL UUID");
		}
		else if (viewLabel == null) {
			Log.e("Mailbox:toJSON", "NULL View Label");
		}
		else if (viewLabel.trim().isEmpty()) {
			Log.e("Mailbox:toJSON", "Empty View Label");
		}
		else {
			// Missing description, color, criterion and basis get the defaults shown. On Android's
			// org.json, putting a null value removes the key, so a null iconId or sourceUuid
			// leaves icon_id or source_UUID out entirely.
			jsonObj = new JSONObject();
			jsonObj.put("UUID", uuid);
			jsonObj.put("label", this.viewLabel);
			jsonObj.put("description", this.description == null ? "" : this.description);
			jsonObj.put("icon_id", this.iconId);
			jsonObj.put("color_name", this.colorName == null ? "default" : this.colorName);

			JSONArray searchTokens = new JSONArray();
			for (ExpressionField token : this.searchTokens) {
				searchTokens.put(token.toJson());
			}
			jsonObj.put("search_tokens", searchTokens);

			jsonObj.put("criterion", this.criterion == null ? "time" : this.criterion);
			jsonObj.put("basis", this.basis == null ? "$mid" : this.basis);
			if (this.presentation != null && !this.presentation.isEmpty())
				jsonObj.put("presentation", this.presentation);
			jsonObj.put("limit", this.limit);
			jsonObj.put("sort_index", this.sortIndex);
			jsonObj.put("enabled", this.enabled);
			jsonObj.put("notify", this.notify);
			jsonObj.put("source_UUID", this.sourceUuid);
		}

		return jsonObj;
	}
}
