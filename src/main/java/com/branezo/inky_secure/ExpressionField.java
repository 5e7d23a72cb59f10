package com.branezo.inky_secure;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// A data field whose value is given by an expression or by static text.
public class ExpressionField implements Serializable, Cloneable {
    // The label for this field in the UI; left out of the JSON when empty.
    public String uiLabel;

    // If true, the field is marked read-only.
    public boolean readonly;

    // The current expression or static text; written as an empty string when null.
    public String expression;

    public ExpressionField() {
    }

    public ExpressionField(String expression) {
        this.expression = expression;
    }

    /**
     * For example, new ExpressionField(null) serializes as {"expression":"","readonly":false},
     * with no ui_label key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if(uiLabel != null && !uiLabel.isEmpty()) {
            json.put("ui_label", uiLabel);
        }
        json.put("expression", expression == null ? "" : expression);
        json.put("readonly", readonly);
        return json;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies all three fields. The copies are shallow, so the clone shares
        // the same immutable String objects.
        ExpressionField clone = (ExpressionField) super.clone();
        clone.readonly = readonly;
        clone.uiLabel = uiLabel;
        clone.expression = expression;
        return clone;
    }
}
