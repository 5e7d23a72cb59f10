/*
 * Holds one calendar event. parseFrom fills it from a JSON event object, toJson writes it back
 * out, and describeTime renders it as one line of text about its time. Times are kept twice: as
 * epoch seconds, where 0 means absent, and as Calendar and DateTime values that parseFrom derives
 * from those seconds or reads from explicit start_time and end_time objects. sendResponse leaves
 * the object unchanged and asks InkyInterfaceService to send a meeting response keyed by
 * meetingId. parseFrom clears and refills the list fields on every call, so an instance can be
 * reparsed, but startCalendar is replaced only when the new start seconds are nonzero.
 */
package com.branezo.inky_secure.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment {
    /**
     * Sent as the GUID extra in sendResponse. parseFrom reads it from mid and uses the caller's id
     * only when mid is missing.
     */
    public int meetingId;
    public String subject;
    /**
     * ISO 8601 period text such as PT1H30M, which describeTime parses with Joda. When it is null
     * or empty, an existing end is shown as a range and no duration label is added.
     */
    public String duration;
    /**
     * Start as seconds since the Unix epoch, with 0 treated as no start. parseFrom derives
     * startCalendar and, when start_time is absent, startTime from this value.
     */
    public int startUtcSeconds;
    /**
     * End in epoch seconds, 0 when absent. describeTime uses this value directly, without the
     * one-millisecond all-day adjustment that parseFrom applies to endCalendar.
     */
    public int endUtcSeconds;
    public int originalStartUtcSeconds;
    /**
     * Start in the device default zone, truncated to whole seconds. toJson reads it without a null
     * check, so it must be set before serializing.
     */
    public Calendar startCalendar;
    /**
     * End in the device default zone. For all-day events it is set one millisecond before the end
     * seconds, so a midnight end falls on the previous day.
     */
    public Calendar endCalendar;
    public String startTimeZone;
    public String endTimeZone;
    public boolean isAllDay;
    public DateTime startTime;
    public DateTime endTime;
    public DateTime originalStartTime;
    /**
     * Filled from valid_responses, while validResponseActions holds the parsed
     * valid_response_actions objects. toJson writes only this list.
     */
    public ArrayList<MeetingResponse> validResponses = new ArrayList<MeetingResponse>();
    public ArrayList<ResponseStatus> validResponseActions = new ArrayList<ResponseStatus>();
    public MyResponseType myResponse = MyResponseType.UNDEFINED;
    public boolean isResponseRequired;
    /**
     * Taken from calendar_uid, or built from the parse time and the start millis when that key is
     * absent.
     */
    public String calendarUid;
    public int adjacentMeetingCount;
    public int conflictingMeetingCount;
    public FreeBusyStatus freeBusy = FreeBusyStatus.UNKNOWN;
    public String location;
    public RecurrenceInfo recurrence;
    public AppointmentType meetingType = AppointmentType.UNKNOWN;
    public String accountUid;
    public String folder;
    public int alias;
    public AttendeeAddressInfo organizer;
    public ArrayList<AttendeeAddressInfo> requiredAttendees = new ArrayList<AttendeeAddressInfo>();
    public ArrayList<AttendeeAddressInfo> optionalAttendees = new ArrayList<AttendeeAddressInfo>();
    public ArrayList<AttendeeAddressInfo> resourceAttendees = new ArrayList<AttendeeAddressInfo>();
    public MessageClass messageEventType = MessageClass.UNKNOWN;
    public SendMode invitationsMode = SendMode.NONE;

    public int reserved;

    public String bodyText;
    public String bodyHtml;

    /**
     * Null when the JSON had no attachments key, and an empty list when the array was present but
     * empty.
     */
    public ArrayList<Attachment> attachments;

    public Appointment() {
    }

    /**
     * Parses eventJson at once. reservedGuid becomes the meeting id when the JSON lacks mid.
     */
    public Appointment(JSONObject eventJson, int reservedGuid) throws JSONException {
        parseFrom(eventJson, reservedGuid);
    }

    /**
     * Writes the calendar's fields in its own zone. Month is the zero-based Calendar.MONTH value,
     * so March is written as 2, and seconds are dropped.
     */
    private JSONObject calendarToJson(Calendar cal) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("year", cal.get(Calendar.YEAR));
        jo.put("month", cal.get(Calendar.MONTH));
        jo.put("day", cal.get(Calendar.DAY_OF_MONTH));
        jo.put("hour", cal.get(Calendar.HOUR_OF_DAY));
        jo.put("minute", cal.get(Calendar.MINUTE));
        return jo;
    }

    /**
     * Builds text such as the date followed by "at 9am", using the epoch seconds in the device
     * default zone and locale. The month and day always come first, and the year is added when the
     * start or the end lies outside the current year. The end is printed as a range only when cont
     * is set: when there is no duration, when the duration is at least one day or three hours, or
     * when it fails to parse. A parenthetical label is appended whenever durationText is
     * non-empty.
     */
    public String describeTime(Context context) {
        Calendar calStart = GregorianCalendar.getInstance();
        // Cast to long before multiplying, because an int of current epoch seconds times 1000
        // would overflow.
        calStart.setTimeInMillis((long)startUtcSeconds * 1000);
        Calendar calEnd = null;
        if (endUtcSeconds != 0) {
            Log.e("End time","is "+endUtcSeconds);
            calEnd = GregorianCalendar.getInstance();
            calEnd.setTimeInMillis((long)endUtcSeconds * 1000);
        }

        Calendar calNow = GregorianCalendar.getInstance();

        String description = new SimpleDateFormat("MMM dd").format(calStart.getTime());

        if (calNow.get(Calendar.YEAR) != calStart.get(Calendar.YEAR) || (calEnd != null && calEnd.get(Calendar.YEAR) != calNow.get(Calendar.YEAR))) {
            description += ", " + calStart.get(Calendar.YEAR);
        }

        // whether the end of the appointment is shown as a range
        boolean cont = false;

        // Set for all-day events that have no end or end on a different day of the year. It
        // suppresses the connecting word, the start time and the range, leaving only the date and
        // the All_day label in parentheses.
        boolean isAllNight = false;

        String durationText = "";

        if (isAllDay && (calEnd == null || calEnd.get(Calendar.DAY_OF_YEAR) != calStart.get(Calendar.DAY_OF_YEAR))) {
            isAllNight = true;
            durationText = context.getString(R.string.All_day);
        } else {
            // With no duration, the end (if any) becomes a range and no parenthetical is added.
            if (duration == null || duration.isEmpty()) {
                cont = true;
            } else {
                // The raw text stays as the label if the period has no positive days, hours or
                // minutes.
                durationText = duration;
                try {
                    // Joda keeps the fields as written and does not normalize them: PT90M yields 0
                    // hours and 90 minutes, so it takes the minutes branch.
                    Period p = ISOPeriodFormat.standard().parsePeriod(duration);
                    long days = p.getDays();
                    long hours = p.getHours();
                    long minutes = p.getMinutes();
                    if (days > 0) {
                        // Each label resource receives the count plus an "s" suffix unless the
                        // count is 1. For example, P2D passes 2 and "s".
                        durationText = context.getString(R.string.x_days,days,days==1?"":"s");
                    } else if (hours > 0 && minutes == 0) {
                        durationText = context.getString(R.string.x_hours, hours,hours==1?"":"s");
                    } else if (hours > 0) {
                        // Minutes become hundredths of an hour by integer division. PT1H30M passes
                        // 1 and 30*100/60 = 50, and PT1H20M passes 1 and 33.
                        durationText = context.getString(R.string.x_hours_minutes_format, hours,minutes*100/60);
                    } else if (minutes > 0) {
                        durationText = context.getString(R.string.x_minutes, minutes,minutes==1?"":"s");
                    }

                    // Long events show their end time: P1D or PT3H sets cont, while PT2H59M leaves
                    // the text as a single start time plus the duration.
                    if (days != 0 || hours >= 3) {
                        cont = true;
                    }

                } catch (Exception e) {
                    Log.e("Exception",e.toString());
                    cont = true;
                }
            }
        }



        // Despite the name, this is true when the start has a nonzero minute. It selects h:mm over
        // h for the start and h:mma over ha for the end.
        boolean isPM = (calStart.get(Calendar.MINUTE) != 0);
        // show the am/pm marker on the start time unless the range stays within one half of the day
        boolean isPMStart = !(calEnd != null && cont && calStart.get(Calendar.AM_PM) == calEnd.get(Calendar.AM_PM));
        // Unlike the year check above, this also counts a start and end in different years. It
        // decides whether the end date carries its own year.
        boolean showDate = calStart.get(Calendar.YEAR) != calNow.get(Calendar.YEAR) || (calEnd != null && (calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR) || calEnd.get(Calendar.YEAR) != calNow.get(Calendar.YEAR)));

        // A 10:30 start with the marker formats as 10:30AM and is lowered to 10:30am. A 9:00 start
        // without the marker gives just 9.
        DateFormat startTimeFormat = null;
        if (isPM) {
            if (isPMStart) {
                startTimeFormat = new SimpleDateFormat("h:mma");
            } else {
                startTimeFormat = new SimpleDateFormat("h:mm");
            }
        } else {
            if (isPMStart) {
                startTimeFormat = new SimpleDateFormat("ha");
            } else {
                startTimeFormat = new SimpleDateFormat("h");
            }
        }

        // The range form reads "from … to" or "from … through"; the single-time form reads "at".
        if (calEnd != null && cont) {
            description += " from ";
        } else if (!isAllNight) {
            description += " at ";
        }

        if (!isAllNight) {
            description += startTimeFormat.format(calStart.getTime()).toLowerCase();
        }

        // Example: a 10:30am start, a 2pm end on the same day and PT3H30M. cont is set, the halves
        // of the day differ so the marker stays, no endDateFormat is chosen, and the text ends
        // "from 10:30am to 2:00pm" before the label built from 3 and 50.
        if (calEnd != null && cont) {
            DateFormat endDateFormat = null;
            // If both ends are in the same month and no year is shown, only the end day is printed
            // when the days differ. On the same day, endDateFormat stays null and " to" is used.
            if (!showDate && calStart.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)) {
                if (calStart.get(Calendar.DAY_OF_YEAR) != calEnd.get(Calendar.DAY_OF_YEAR)) {
                    endDateFormat = new SimpleDateFormat("dd");
                }
            } else {
                // Different months, or any year being shown, make the end print its month and day
                // in full.
                endDateFormat = new SimpleDateFormat("MMM dd");
            }
            if (endDateFormat != null) {
                description += " through " + endDateFormat.format(calEnd.getTime());
                if (showDate) {
                    description += ", " + calEnd.get(Calendar.YEAR);
                }
            } else {
                description += " to";
            }

            description += " ";

            // The end's format is chosen by the start's minute, not the end's.
            DateFormat endTimeFormat = isPM ? new SimpleDateFormat("h:mma") : new SimpleDateFormat("ha");
            description += endTimeFormat.format(calEnd.getTime()).toLowerCase();
        }
        // Only the all-day label or a recognized or raw duration reaches here; a missing or empty
        // duration adds nothing.
        if (!durationText.isEmpty()) {
            description += " "+ context.getString(R.string.parenthetical,durationText);
        }

        return description;
    }

    /**
     * Builds a JSON object with the meeting type, epoch seconds, account, folder, alias, local
     * start and end fields with zone ids, response state, attendee lists and body. startCalendar
     * and organizer are used without a check, so both must be set. The end fields are omitted when
     * endCalendar is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject appointment = new JSONObject();
        appointment.put("meeting_type", meetingType.getValue());
        appointment.put("start_utc_seconds",startUtcSeconds);
        appointment.put("end_utc_seconds",endUtcSeconds);
        appointment.put("account_uid", accountUid);
        FolderManager fm = (FolderManager) UserProfile.getAccounts().get(accountUid);
        // The folder field holds the lookup key, which is the folder's id.
        appointment.put("folder",folder);
        appointment.put("alias", alias);
        appointment.put("start_time", calendarToJson(startCalendar));
        // Zone ids come from the calendars themselves, which parseFrom creates in the default
        // zone, not from startTimeZone or endTimeZone.
        appointment.put("start_time_tz",startCalendar.getTimeZone().getID());
        if (endCalendar != null) {
            appointment.put("end_time", calendarToJson(endCalendar));
            appointment.put("end_time_tz",endCalendar.getTimeZone().getID());
        }
        appointment.put("is_all_day", isAllDay);
        appointment.put("subject", subject);

        JSONArray validResponsesArray = new JSONArray();
        for (MeetingResponse mr : validResponses) {
            validResponsesArray.put(mr.getValue());
        }

        appointment.put("valid_responses", validResponsesArray);

        appointment.put("my_response", myResponse.getValue());
        appointment.put("is_response_required", isResponseRequired);
        appointment.put("freebusy", freeBusy.getValue());
        appointment.put("location", location);
        appointment.put("organizer", organizer.toJson());

        JSONArray requiredAttendeesArray = new JSONArray();
        for (AttendeeAddressInfo aai : requiredAttendees) {
            requiredAttendeesArray.put(aai.toJson());
        }
        appointment.put("required_attendees_infos", requiredAttendeesArray);

        JSONArray optionalAttendeesArray = new JSONArray();
        for (AttendeeAddressInfo aai : optionalAttendees) {
            optionalAttendeesArray.put(aai.toJson());
        }
        appointment.put("optional_attendees_infos", optionalAttendeesArray);

        JSONArray resourceAttendeesArray = new JSONArray();
        for (AttendeeAddressInfo aai : resourceAttendees) {
            resourceAttendeesArray.put(aai.toJson());
        }
        appointment.put("resource_attendees_infos", resourceAttendeesArray);

        appointment.put("invitations_mode", invitationsMode.getValue());
        // True when at least one of the three attendee lists is non-empty.
        appointment.put("has_attendees", (requiredAttendees.size() > 0 || optionalAttendees.size() > 0 || resourceAttendees.size() > 0) ? true : false);

        appointment.put("body_html",bodyText);

        return appointment;
    }

    /**
     * Maps the response to the action word sent with SEND_MEETING_RESPONSE. Any value the switch
     * does not list is only logged, and no request is sent.
     */
    public void sendResponse(Activity activity, MeetingResponse response) {
        String responseAction = null;
        switch(response) {
            case DECLINE: responseAction = "decline"; break;
            case ACCEPT: responseAction = "accept"; break;
            case CANCEL: responseAction = "cancel"; break;
            case TENTATIVELY_ACCEPT: responseAction = "tentatively_accept"; break;
            case REMOVE: responseAction = "remove"; break;
            case FORWARD: responseAction = "forward"; break;
            case REPLY_TO: responseAction = "reply_to"; break;
            case REPLY_TO_ALL: responseAction = "reply_to_all"; break;
            case SEND_READ_RCPT: responseAction = "send_read_receipt"; break;
            default: break;
        }

        if (responseAction != null) {
            // startService returns at once. myResponse on this object is not updated here.
            Intent intent = new Intent(activity, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.SEND_MEETING_RESPONSE);
            intent.putExtra("GUID", meetingId);
            intent.putExtra("Response",responseAction);
            activity.startService(intent);
        } else {
            Log.e("UnknownMtgResponse",response.toString());
        }
    }

    /**
     * Refills this object from an event JSON object; a null argument returns with every field
     * unchanged. Missing or null keys become 0, false, null or an UNKNOWN or UNDEFINED enum. The
     * list fields are cleared before refilling, so reparsing never accumulates entries.
     */
    public void parseFrom(JSONObject appointment, int originatingGuid) throws JSONException {
        if (appointment == null) {
            return;
        }

        // A missing key, or any string other than the three known ones, gives UNKNOWN.
        String type = appointment.isNull("meeting_type") ? "" : appointment.getString("meeting_type");

        if ("recurringmaster".equals(type)) {
            meetingType = AppointmentType.RECURRING_MASTER;
        } else if ("single".equals(type)) {
            meetingType = AppointmentType.SINGLE;
        } else if ("exception".equals(type)) {
            meetingType = AppointmentType.EXCEPTION;
        } else {
            meetingType = AppointmentType.UNKNOWN;
        }
        isAllDay = appointment.isNull("is_all_day") ? false : appointment.getBoolean("is_all_day");
        startUtcSeconds = appointment.isNull("start_utc_seconds") ? 0 : appointment.getInt("start_utc_seconds");
        // When the start seconds are zero, startCalendar is not touched, so a value from an
        // earlier parse or assignment remains.
        if (startUtcSeconds != 0) {
            this.startCalendar = GregorianCalendar.getInstance();
            this.startCalendar.setTimeInMillis((long)startUtcSeconds*1000);
            this.startCalendar.set(Calendar.MILLISECOND,0);
        }

        // Without start_time, startTime copies startCalendar's local fields in the device zone. An
        // explicit start_time object takes precedence over the seconds.
        if (appointment.isNull("start_time")) {
            if (startUtcSeconds != 0) {
                this.startTime = new DateTime(this);
                this.startTime.year = startCalendar.get(Calendar.YEAR);
                this.startTime.month = startCalendar.get(Calendar.MONTH);
                this.startTime.day = startCalendar.get(Calendar.DAY_OF_MONTH);
                this.startTime.hour = startCalendar.get(Calendar.HOUR_OF_DAY);
                this.startTime.minute = startCalendar.get(Calendar.MINUTE);
            } else {
                this.startTime = null;
            }
        } else {
            this.startTime = new DateTime(this);
            this.startTime.parseJson(appointment.getJSONObject("start_time"));
        }
        this.startTimeZone = appointment.isNull("start_time_tz") ? null : appointment.getString("start_time_tz");
        // originalStartTime and originalStartUtcSeconds are read independently, so either may be
        // present without the other.
        if (!appointment.isNull("original_start_time")) {
            this.originalStartTime = new DateTime(this);
            this.originalStartTime.parseJson(appointment.getJSONObject("original_start_time"));
        } else {
            this.originalStartTime = null;
        }
        this.originalStartUtcSeconds = appointment.isNull("original_start_utc_seconds") ? 0 : appointment.getInt("original_start_utc_seconds");
        this.endUtcSeconds = appointment.isNull("end_utc_seconds") ? 0 : appointment.getInt("end_utc_seconds");
        if (this.endUtcSeconds != 0) {
            this.endCalendar = GregorianCalendar.getInstance();
            // For all-day events one millisecond is taken off: an end at local midnight becomes
            // 23:59:59.999 of the previous day, and clearing MILLISECOND then gives 23:59:59.
            this.endCalendar.setTimeInMillis(((long)endUtcSeconds*1000)-(this.isAllDay?1:0));
            this.endCalendar.set(Calendar.MILLISECOND,0);
        }

        if (appointment.isNull("end_time")) {
            if (this.endUtcSeconds != 0) {
                this.endTime = new DateTime(this);
                this.endTime.year = endCalendar.get(Calendar.YEAR);
                this.endTime.month = endCalendar.get(Calendar.MONTH);
                this.endTime.day = endCalendar.get(Calendar.DAY_OF_MONTH);
                this.endTime.hour = endCalendar.get(Calendar.HOUR_OF_DAY);
                this.endTime.minute = endCalendar.get(Calendar.MINUTE);
            } else {
                this.endTime = null;
            }
        } else {
            this.endTime = new DateTime(this);
            this.endTime.parseJson(appointment.getJSONObject("end_time"));
        }
        // When only end_time is given, endCalendar is built from its fields in the device zone.
        // Seconds and milliseconds are not set, so they keep the current clock's values.
        if (this.endTime != null && this.endCalendar == null) {
            this.endCalendar = GregorianCalendar.getInstance();
            this.endCalendar.set(Calendar.YEAR, this.endTime.year);
            this.endCalendar.set(Calendar.MONTH, this.endTime.month);
            this.endCalendar.set(Calendar.DAY_OF_MONTH, this.endTime.day);
            this.endCalendar.set(Calendar.HOUR_OF_DAY, this.endTime.hour);
            this.endCalendar.set(Calendar.MINUTE, this.endTime.minute);
        }

        this.endTimeZone = appointment.isNull("end_time_tz") ? null : appointment.getString("end_time_tz");

        // A missing mid, or one that differs from originatingGuid, is logged. The JSON value still
        // wins whenever it is present.
        if (appointment.isNull("mid") || appointment.getInt("mid") != originatingGuid) Log.e("Invalid GUID mid from Core","Null?:"+appointment.isNull("mid")+" value: "+(appointment.isNull("mid")?0:appointment.getInt("mid"))+", should be "+originatingGuid);
        this.meetingId = appointment.isNull("mid") ? originatingGuid : appointment.getInt("mid");
        this.accountUid = appointment.isNull("account_uid") ? null : appointment.getString("account_uid");
        this.folder = appointment.isNull("folder") ? null : appointment.getString("folder");
        this.duration = appointment.isNull("duration") ? null : appointment.getString("duration");
        this.subject = appointment.isNull("subject") ? null : appointment.getString("subject");
        this.validResponses.clear();
        if (!appointment.isNull("valid_responses")) {
            JSONArray jaValidResponses = appointment.getJSONArray("valid_responses");
            for (int i = 0; i < jaValidResponses.length(); ++i) {
                this.validResponses.add(MeetingResponse.fromValue(jaValidResponses.getString(i)));
            }
        }

        this.validResponseActions.clear();
        if (!appointment.isNull("valid_response_actions")) {
            JSONArray responseActions = appointment.getJSONArray("valid_response_actions");
            for (int i=0; i < responseActions.length(); i++) {
                JSONObject thisResponsesAction = responseActions.getJSONObject(i);
                // Each action object is parsed into a ResponseStatus that is given this
                // appointment.
                if (thisResponsesAction != null) {
                    ResponseStatus responseStatus = new ResponseStatus(this);
                    responseStatus.parseJson(thisResponsesAction);
                    this.validResponseActions.add(responseStatus);
                }
            }
        }

        this.myResponse = appointment.isNull("my_response") ? MyResponseType.UNDEFINED : MyResponseType.fromString(appointment.getString("my_response"));
        this.isResponseRequired = appointment.isNull("is_response_required") ? false : appointment.getBoolean("is_response_required");
        // The fallback joins the current time in millis with the start in millis, taken from
        // startCalendar as this or an earlier parse set it, or 0 when none did.
        this.calendarUid = appointment.isNull("calendar_uid") ? Long.toString(GregorianCalendar.getInstance().getTimeInMillis())+Long.toString(startCalendar == null ? 0 : startCalendar.getTimeInMillis()) : appointment.getString("calendar_uid");
        this.adjacentMeetingCount = appointment.isNull("adjacent_meeting_cnt") ? 0 : appointment.getInt("adjacent_meeting_cnt");
        this.conflictingMeetingCount = appointment.isNull("conflicting_meeting_cnt") ? 0 : appointment.getInt("conflicting_meeting_cnt");
        this.freeBusy = appointment.isNull("freebusy") ? FreeBusyStatus.UNKNOWN : FreeBusyStatus.fromValue(appointment.getString("freebusy"));
        this.location = appointment.isNull("location") ? null : appointment.getString("location");
        // The JSON key is spelled recurrance. RecurrenceInfo receives this appointment along with
        // the object.
        this.recurrence = appointment.isNull("recurrance") ? null : new RecurrenceInfo(this,appointment.getJSONObject("recurrance"));
        this.organizer = appointment.isNull("organizer") ? null : new AttendeeAddressInfo(appointment.getJSONObject("organizer"));
        this.requiredAttendees.clear();
        if (!appointment.isNull("required_attendees_infos")) {
            JSONArray jaRequiredAttendees = appointment.getJSONArray("required_attendees_infos");
            for (int i = 0; i < jaRequiredAttendees.length(); ++i) {
                this.requiredAttendees.add(new AttendeeAddressInfo(jaRequiredAttendees.getJSONObject(i)));
            }
        }

        this.optionalAttendees.clear();
        if (!appointment.isNull("optional_attendees_infos")) {
            JSONArray jaOptionalAttendees = appointment.getJSONArray("optional_attendees_infos");
            for (int i = 0; i < jaOptionalAttendees.length(); ++i) {
                this.optionalAttendees.add(new AttendeeAddressInfo(jaOptionalAttendees.getJSONObject(i)));
            }
        }

        this.resourceAttendees.clear();
        if (!appointment.isNull("resource_attendees_infos")) {
            JSONArray jaResourceAttendees = appointment.getJSONArray("resource_attendees_infos");
            for (int i = 0; i < jaResourceAttendees.length(); ++i) {
                this.resourceAttendees.add(new AttendeeAddressInfo(jaResourceAttendees.getJSONObject(i)));
            }
        }

        this.messageEventType = appointment.isNull("msgevt_class") ? MessageClass.UNKNOWN : MessageClass.fromString(appointment.getString("msgevt_class"));



        this.bodyText = appointment.isNull("body_text")?null:appointment.getString("body_text");
        this.bodyHtml = appointment.isNull("body_html")?null:appointment.getString("body_html");

        // An absent key leaves attachments null, while a present but empty array gives an empty
        // list, so callers must tell these apart.
        if (appointment.isNull("attachments")) {
            this.attachments = null;
        } else {
            this.attachments = new ArrayList<Attachment>();

            JSONArray attachmentArray = appointment.getJSONArray("attachments");
            for (int iAtt = 0; iAtt < attachmentArray.length(); iAtt++) {
                JSONObject jsonAttachment = attachmentArray.getJSONObject(iAtt);
                if (jsonAttachment != null) {
                    Attachment parsedAttachment = new Attachment();
                    // Entries whose loadFromJson returns false are left out, so the list can be
                    // shorter than the JSON array.
                    if (parsedAttachment.loadFromJson(jsonAttachment)) {
                        attachments.add(parsedAttachment);
                    }
                }
            }
        }
    }

    /**
     * Builds a multi-line text dump with one label per field, printing missing strings and objects
     * as the word null.
     */
    @Override
    public String toString() {
        String s = "type: "+ meetingType +"\n";

        s += "startTimeDate: " + (startTime == null ? "null" : startTime.toString()) + "\n";
        s += "startTimeSecs: " + startUtcSeconds + "\n";
        s += "endTimeSecs: " + endUtcSeconds + "\n";
        s += "mid: " + meetingId + "\n";
        s += "duration: " + (duration == null ? "null" : duration) + "\n";
        s += "isAllDay: " + Boolean.toString(isAllDay) + "\n";
        s += "subject: " + (subject == null ? "null" : subject) + "\n";
        s += "origStartSecs: " + originalStartUtcSeconds + "\n";
        s += "validResponses: ";
        if (validResponses.size() == 0) {
            s += "None\n";
        } else {
            for (MeetingResponse validResponse : validResponses) {
                s += validResponse + ", ";
            }
        }

        s += "myResponse: "+ myResponse + "\n";
        s += "responseRequired: "+ Boolean.toString(isResponseRequired) + "\n";
        s += "calUUID: "+ (calendarUid == null ? "null" : calendarUid) + "\n";
        s += "adjacentCount: "+ adjacentMeetingCount + "\n";
        s += "conflictCount: "+ conflictingMeetingCount + "\n";
        s += "status: "+ freeBusy + "\n";
        s += "location: "+ (location == null ? "null" : location) + "\n";
        s += "recurrance: "+ (recurrence == null ? "null" : recurrence.toString()) + "\n";
        s += "organizer: "+ (organizer == null ? "null" : organizer.toString()) + "\n";
        s += "requiredAttendees: ";
        if (requiredAttendees.size() == 0) {
            s += "None";
        } else {
            // The loop variable is typed as Message.AddressInfo, to which each AttendeeAddressInfo
            // is assignable. Entries are concatenated without a separator.
            for (Message.AddressInfo requiredAttendee : requiredAttendees) {
                s += requiredAttendee.toString();
            }
        }
        s += "\n";
        s += "optionalAttendees: ";
        if (optionalAttendees.size() == 0) {
            s += "None";
        } else {
            for (Message.AddressInfo optionalAttendee : optionalAttendees) {
                s += optionalAttendee.toString();
            }
        }
        s += "\n";
        s += "eventType: "+ messageEventType + "\n";
        return s;
    }
}
