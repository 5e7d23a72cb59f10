/*
 * Keeps every argument of a pending notification until an avatar bitmap arrives, then passes them
 * with that bitmap to Dispatcher.displayNotification. The static Dispatcher.awaitingAvatar flag is
 * shared by every such callback: the first onAvatarLoaded call that finds it set clears it and
 * displays, and any call that finds it clear does nothing. So for each time the flag is set, at
 * most one notification is shown.
 */
package com.branezo.inky_secure.core;

import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.branezo.inky_secure.AvatarCallback;

import java.util.ArrayList;

class NotificationAvatarCallback implements AvatarCallback {

    final Dispatcher dispatcher;
    final NotificationCompat.Builder currBuilder;
    final String currEntryBody;
    final int currEntryIcon;
    final String currEntrySubject;
    final boolean doWakeupCamera;
    final boolean forceAlert;
    final int guiFlags;
    final ArrayList newValidPushEntries;
    final NotificationCompat.Style tempSummaryStyle;


    NotificationAvatarCallback(Dispatcher dispatcher, NotificationCompat.Builder builder,
                 String entrySubject, String entryBody, int entryIcon,
                 NotificationCompat.Style summaryStyle, ArrayList entries,
                 boolean doWakeup, int flags, boolean wakeupCamera) {

        super();

        this.dispatcher = dispatcher;
        this.currBuilder = builder;
        this.currEntrySubject = entrySubject;
        this.currEntryBody = entryBody;
        this.currEntryIcon = entryIcon;
        this.tempSummaryStyle = summaryStyle;
        this.newValidPushEntries = entries;
        // Parameter names and fields do not line up: doWakeup is stored in doWakeupCamera, and
        // wakeupCamera goes into forceAlert below.
        this.doWakeupCamera = doWakeup;
        this.guiFlags = flags;
        this.forceAlert = wakeupCamera;

    }


    @Override
    public void onAvatarLoaded(Bitmap avatar) {

        if (Dispatcher.awaitingAvatar) {

            Dispatcher.awaitingAvatar = false;
            // The tenth argument is always true from this path.
            this.dispatcher.displayNotification(this.currBuilder,
                    this.currEntrySubject,
                    this.currEntryBody,
                    this.currEntryIcon,
                    avatar,
                    this.tempSummaryStyle,
                    this.newValidPushEntries,
                    this.doWakeupCamera,
                    this.guiFlags,
                    true,
                    this.forceAlert);

        }

    }

}
