/*
 * Holds a recurrence rule read from a JSON object. The constructor passes the object to fromJson,
 * which sets every field from its key or a default, and toString prints the fields one per line
 * for inspection.
 */
package com.branezo.inky_secure.calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Recurrence {

    public String startDate;
    public String untilDate;

    public int byMonth;
    public int byMonthDay;
    public int index;
    public int count;
    public int interval;
    public Frequency frequency = Frequency.UNKNOWN;
    public RelationType relation = RelationType.UNKNOWN;
    public Weekday weekdayStart = Weekday.NOT_USED;
    public Weekday byDay = Weekday.NOT_USED;

    public Recurrence(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject obj) throws JSONException {
        // A null object leaves the initial values in place: UNKNOWN frequency and relation,
        // NOT_USED weekdays, zero counts and null dates.
        if (obj != null) {
            // freq is required. A missing key throws JSONException, and text that is not an exact
            // Frequency name such as "WEEKLY" throws IllegalArgumentException.
            frequency = Frequency.valueOf(obj.getString("freq"));
            // A missing or false "relative" gives ABSOLUTE, so once a non-null object is parsed,
            // relation is never UNKNOWN.
            relation = (obj.isNull("relative") || (obj.getBoolean("relative") == false)) ? RelationType.ABSOLUTE : RelationType.RELATIVE;
            // Absent numeric keys read as 0, so a field holding 0 cannot tell an unset key from an
            // explicit zero.
            index = (obj.isNull("index") ? 0 : obj.getInt("index"));
            // Weekday codes must match the enum names exactly, for example "MO"; any other code
            // throws IllegalArgumentException.
            weekdayStart = (obj.isNull("wkst") ? Weekday.NOT_USED : Weekday.valueOf(obj.getString("wkst")));
            byDay = (obj.isNull("byday") ? Weekday.NOT_USED : Weekday.valueOf(obj.getString("byday")));
            byMonthDay = (obj.isNull("bymonthday") ? 0 : obj.getInt("bymonthday"));
            byMonth = (obj.isNull("bymonth") ? 0 : obj.getInt("bymonth"));
            interval = (obj.isNull("interval") ? 0 : obj.getInt("interval"));
            // Dates are kept as the raw JSON strings, with no parsing, and stay null when the key
            // is absent or null.
            startDate = (obj.isNull("dtstart") ? null : obj.getString("dtstart"));
            untilDate = (obj.isNull("until") ? null : obj.getString("until"));
            count = (obj.isNull("count") ? 0 : obj.getInt("count"));
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("freq: ").append(frequency).append("\n");
        b.append("relation: ").append(relation).append("\n");
        b.append("index: ").append(index).append("\n");
        b.append("weekdayStart: ").append(weekdayStart).append("\n");
        b.append("byDay: ").append(byDay).append("\n");
        b.append("byDayOfMonth: ").append(byMonthDay).append("\n");
        b.append("byMonth: ").append(byMonth).append("\n");
        b.append("interval: ").append(interval).append("\n");
        b.append("startXSDate: ").append(startDate == null ? "null" : startDate).append("\n");
        b.append("untilXSDate: ").append(untilDate == null ? "null" : untilDate).append("\n");
        b.append("numberOfOccurences: ").append(count).append("\n");
        return b.toString();
    }
}
