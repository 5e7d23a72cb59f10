/*
 * Shows one calendar appointment in detail and lets the user send a meeting response. onCreate
 * finds the appointment in the calendar namespace's grouped event list, either by a UID extra or
 * by row and appointment index extras. It then loads the matching message from MessagePool to fill
 * in account, folder, body, response status and attendee rows. Choosing a response in the spinner
 * starts InkyInterfaceService with a send-meeting-response request. The static
 * suppressSpinnerEvent flag is shared with the spinner listener and must be reset before each
 * adapter is set.
 */
package com.branezo.inky_secure.calendar;

import com.branezo.inky_secure.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.composer.DescrollWebView;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.ArrayList;
import java.util.Iterator;

public class CalendarEventActivity extends AppCompatActivity
{
  // The spinner reports a selection as soon as its adapter is set; that first callback only shows the current status.
  static boolean suppressSpinnerEvent = true;

  /**
   * Adds one text row under the required or the optional attendee section, in the order of the
   * calls.
   */
  private void addAddressRow(boolean required, String text)
  {
    LinearLayout rowContainer = (LinearLayout)findViewById(required ? R.id.event_required_rows : R.id.event_optional_rows);
    // The row is inflated with no parent and only attached by the addView call below, so each call
    // adds exactly one row.
    View rowView = getLayoutInflater().inflate(R.layout.row_attendee, null);
    ((TextView)rowView.findViewById(R.id.attendee_row_text)).setText(text);
    rowContainer.addView(rowView);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(1);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calendar_event);
    ArrayList calendarEvents = CoreView.forNamespace(CoreView.calendarNamespace).calendarEvents;
    // Without loaded calendar groups nothing can be resolved, so the screen closes at once.
    if ((calendarEvents == null) || (calendarEvents.isEmpty()))
    {
      finish();
      return;
    }
    Intent localIntent = getIntent();
    Appointment found = null;
    // A UID extra takes priority over the index extras; when it matches nothing, found stays null
    // and the activity closes below.
    if (localIntent.hasExtra("Appointment"))
    {
      String uid = localIntent.getStringExtra("Appointment");
      Iterator apptGroupIterator = calendarEvents.iterator();
      // The labeled break exits both loops at the first appointment whose calendarUid equals the
      // extra, so earlier groups win over later duplicates.
      searchGroups:
      while (apptGroupIterator.hasNext())
      {
        AppointmentGroup apptGroup = (AppointmentGroup)apptGroupIterator.next();
        if (apptGroup.appointments != null)
        {
          Iterator<Appointment> appointmentIterator = apptGroup.appointments.iterator();
          while (appointmentIterator.hasNext())
          {
            Appointment candidate = appointmentIterator.next();
            if ((candidate.calendarUid != null) && (candidate.calendarUid.equals(uid)))
            {
              found = candidate;
              break searchGroups;
            }
          }
        }
      }
    }
    else
    {
      // Both indexes default to 0 when absent, which picks the first appointment of the first
      // group.
      int rowIndex = localIntent.getIntExtra("RowIndex", 0);
      int appointmentIndex = localIntent.getIntExtra("AppointmentIndex", 0);
      found = ((AppointmentGroup)calendarEvents.get(rowIndex)).appointments.get(appointmentIndex);
    }
    if (found == null)
    {
      Log.e("Invalid Appt", "Invalid");
      finish();
      return;
    }
    final Appointment selectedAppointment = found;
    // Subject, location and time come from the calendar appointment, while response status,
    // organizer and attendees come from the message's own appointment, which may be null.
    Message message = MessagePool.getMessage(selectedAppointment.meetingId);
    if (message == null)
    {
      Log.e("CalendarEventActivity", "Invalid Msg: " + selectedAppointment.meetingId);
      finish();
      // finish() does not stop this method, so the toast still appears and the return is what
      // skips the rest of the setup.
      Toast.makeText(this, R.string.event_not_available, 1).show();
      return;
    }
    Appointment appointment = message.appointment;
    // The account is looked up by the message origin's account UUID, and its folder by the origin
    // folder.
    FolderManager folderManager = (FolderManager)UserProfile.getAccounts().get(message.origin.accountUuid);
    FolderItem folderItem = folderManager.getFolder(message.origin.folder);
    ((TextView)findViewById(R.id.event_subject)).setText(selectedAppointment.subject);
    ((TextView)findViewById(R.id.event_account_label)).setText(folderManager.label);
    ((TextView)findViewById(R.id.event_folder_name)).setText(folderItem.name);
    String location = ((selectedAppointment.location != null) && (!selectedAppointment.location.isEmpty()))
        ? selectedAppointment.location : getString(R.string.event_no_location);
    ((TextView)findViewById(R.id.event_location)).setText(location);
    TextView responseRequiredView = (TextView)findViewById(R.id.event_response_required);
    // A missing message appointment is treated as no response required, and the text turns red
    // only when a response is required.
    responseRequiredView.setText(((appointment != null) && appointment.isResponseRequired) ? R.string.meeting_response_required : R.string.meeting_no_response_required);
    responseRequiredView.setTextColor(((appointment != null) && appointment.isResponseRequired)
        ? android.support.v4.content.ContextCompat.getColor(this, R.color.md_red_900)
        : android.support.v4.content.ContextCompat.getColor(this, R.color.InkyBlue));
    ((TextView)findViewById(R.id.event_time)).setText(selectedAppointment.describeTime(this));
    ImageView imageView = (ImageView)findViewById(R.id.event_account_icon);
    imageView.setImageResource(folderManager.totalCount);
    imageView.setBackgroundColor(folderManager.sortOrder);
    DescrollWebView scrollWebView = (DescrollWebView)findViewById(R.id.event_body);
    // A body of only whitespace counts as empty and is replaced by a small HTML page holding the
    // no-description string.
    if ((message.htmlBody != null) && (!message.htmlBody.trim().isEmpty()))
      scrollWebView.loadDataWithBaseURL(null, message.htmlBody, "text/html", "utf-8", null);
    else
      scrollWebView.loadData("<html><head></head><body>" + getString(R.string.event_no_description) + "</body></html>", "text/html", "utf-8");
    // The flag is static, so it must be set again here so that the first selection callback of
    // this screen's spinner is swallowed.
    suppressSpinnerEvent = true;
    final Spinner spinner = (Spinner)findViewById(R.id.event_response_spinner);
    final String statusLabel;
    // When the message has no appointment, myResponse is null and the label falls through to the
    // unknown-response string.
    MyResponseType myResponse = (appointment != null) ? appointment.myResponse : null;
    if (myResponse == MyResponseType.ORGANIZER)
      statusLabel = getString(R.string.meeting_organizer);
    else if (myResponse == MyResponseType.NO_RESPONSE_RCVD)
      statusLabel = getString(R.string.meeting_no_response_received);
    else if (myResponse == MyResponseType.ACCEPT)
      statusLabel = getString(R.string.meeting_accepted);
    else if (myResponse == MyResponseType.DECLINE)
      statusLabel = getString(R.string.meeting_declined);
    else if (myResponse == MyResponseType.TENTATIVE)
      statusLabel = getString(R.string.meeting_tentative);
    else
      statusLabel = getString(R.string.meeting_response_unknown);
    TextView statusView = (TextView)findViewById(R.id.event_status);
    // Organizers cannot respond to their own meeting, so they see a plain status label instead of
    // the spinner.
    if (myResponse == MyResponseType.ORGANIZER)
    {
      statusView.setVisibility(View.VISIBLE);
      spinner.setVisibility(View.INVISIBLE);
      statusView.setText(statusLabel);
    }
    else
    {
      statusView.setVisibility(View.INVISIBLE);
      spinner.setVisibility(View.VISIBLE);
      // Position 0, No Change, is never sent, because it matches none of the three response
      // strings in the listener.
      final ArrayList choices = new ArrayList();
      choices.add("No Change");
      choices.add(getString(R.string.meeting_accept));
      choices.add(getString(R.string.meeting_tentative));
      choices.add(getString(R.string.meeting_decline));
      spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item_response, choices));
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          if (CalendarEventActivity.suppressSpinnerEvent)
          {
            CalendarEventActivity.suppressSpinnerEvent = false;
            ((TextView)spinner.findViewById(R.id.response_spinner_text)).setText(statusLabel);
            return;
          }
          Intent responseIntent = new Intent(CalendarEventActivity.this, InkyInterfaceService.class);
          responseIntent.putExtra("CoreRequestType", ServiceRequest.SEND_MEETING_RESPONSE);
          responseIntent.putExtra("GUID", selectedAppointment.meetingId);
          // A choice is sent only if it differs from the calendar appointment's current response.
          // For example, picking Accept while myResponse is ACCEPT fails this test and the two
          // below, and the listener returns without sending.
          if ((((String)choices.get(position)).equals(getString(R.string.meeting_accept))) && (selectedAppointment.myResponse != MyResponseType.ACCEPT))
          {
            responseIntent.putExtra("Response", "accept");
          }
          else if ((((String)choices.get(position)).equals(getString(R.string.meeting_tentative))) && (selectedAppointment.myResponse != MyResponseType.TENTATIVE))
          {
            responseIntent.putExtra("Response", "tentatively_accept");
          }
          else
          {
            // Reached for No Change, Decline or an unchanged Accept or Tentative. Only Decline
            // with a response other than DECLINE goes on to send.
            if ((!((String)choices.get(position)).equals(getString(R.string.meeting_decline))) || (selectedAppointment.myResponse == MyResponseType.DECLINE))
              return;
            responseIntent.putExtra("Response", "decline");
          }
          // The toast only reports that the request was started; the service call does not return
          // a result here.
          Toast.makeText(CalendarEventActivity.this, R.string.meeting_sending_response, 0).show();
          CalendarEventActivity.this.startService(responseIntent);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
      });
    }
    if (appointment != null)
    {
      String organizerAddress;
      boolean hasRequiredAttendees;
      // The organizer is listed first as a required row with the organizer label appended, using
      // the friendly name if present and otherwise the address.
      if (appointment.organizer != null)
      {
        if ((appointment.organizer.friendlyName != null) && (!appointment.organizer.friendlyName.isEmpty()))
        {
          addAddressRow(true, appointment.organizer.friendlyName + "(" + getString(R.string.meeting_organizer) + ")");
          // organizerAddress is remembered so that the attendee loop can skip the organizer. An
          // organizer with a name but no address yields an empty string, so only attendees whose
          // address is exactly empty are skipped then.
          if ((appointment.organizer.address != null) && (!appointment.organizer.address.isEmpty()))
            organizerAddress = appointment.organizer.address;
          else
            organizerAddress = "";
          hasRequiredAttendees = true;
        }
        else if ((appointment.organizer.address != null) && (!appointment.organizer.address.isEmpty()))
        {
          addAddressRow(true, appointment.organizer.address + "(" + getString(R.string.meeting_organizer) + ")");
          organizerAddress = appointment.organizer.address;
          hasRequiredAttendees = true;
        }
        else
        {
          organizerAddress = "";
          hasRequiredAttendees = false;
        }
      }
      else
      {
        organizerAddress = "";
        hasRequiredAttendees = false;
      }
      if ((appointment.requiredAttendees != null) && (appointment.requiredAttendees.size() > 0))
      {
        // For example, if the organizer is "Ann" at a@x, the row reads "Ann(Organizer)" and a
        // required attendee whose address is a@x adds no second row.
        for (Message.AddressInfo addressInfo : appointment.requiredAttendees)
        {
          // The organizer is already listed above.
          if (organizerAddress.equals(addressInfo.address))
            continue;
          if ((addressInfo.friendlyName != null) && (!addressInfo.friendlyName.isEmpty()))
          {
            addAddressRow(true, addressInfo.friendlyName);
            hasRequiredAttendees = true;
            continue;
          }
          // Attendees with neither a name nor an address add no row and leave the section flag
          // unchanged.
          if ((addressInfo.address != null) && (!addressInfo.address.isEmpty()))
          {
            addAddressRow(true, addressInfo.address);
            hasRequiredAttendees = true;
          }
        }
      }
      // The required section is hidden entirely when neither the organizer nor any attendee
      // produced a row.
      findViewById(R.id.event_required_section).setVisibility(hasRequiredAttendees ? View.VISIBLE : View.GONE);
      boolean hasOptionalAttendees = false;
      if ((appointment.optionalAttendees != null) && (appointment.optionalAttendees.size() > 0))
      {
        // Optional attendees are not checked against the organizer address, so an organizer listed
        // here appears again.
        for (Message.AddressInfo addressInfo : appointment.optionalAttendees)
        {
          if ((addressInfo.friendlyName != null) && (!addressInfo.friendlyName.isEmpty()))
          {
            addAddressRow(false, addressInfo.friendlyName);
            hasOptionalAttendees = true;
            continue;
          }
          if ((addressInfo.address != null) && (!addressInfo.address.isEmpty()))
          {
            addAddressRow(false, addressInfo.address);
            hasOptionalAttendees = true;
          }
        }
      }
      // The optional section is shown only if at least one optional attendee had a name or address
      // to display.
      findViewById(R.id.event_optional_section).setVisibility(hasOptionalAttendees ? View.VISIBLE : View.GONE);
    }
  }

}
