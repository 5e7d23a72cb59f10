/*
 * Sends the meeting response stored in the clicked view's tag for the appointment of the message
 * that the fragment shows.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import com.branezo.inky_secure.calendar.MeetingResponse;

class CalendarEventClickListener implements View.OnClickListener {

    final MessageFragment owner;

    CalendarEventClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        MeetingResponse response = (MeetingResponse) v.getTag();
        Message instance = MessagePool.getMessage(owner.messageGuid);
        // Nothing is sent if the message is no longer in the pool, has no appointment, or the tag
        // holds no response.
        if (instance != null && instance.appointment != null && response != null)
            instance.appointment.sendResponse(owner.inboxPage, response);
    }
}
