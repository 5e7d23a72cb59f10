/*
 * Plain holder for one message row's views, plus the MessageHeaderAdapter it belongs to. The
 * constructor sets only the adapter. Every view field stays null until something outside this
 * class assigns it, so a new holder must have its views filled before a row is bound.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds a message row's views and is stored as that row's tag.
 */
class MessageViewHolder {
    /**
     * Final and set once, so a holder is tied to the adapter that created it for its whole life.
     */
    final MessageHeaderAdapter adapter;

    public View selectionBar, accountColorView, localIndicator;
    public RelativeLayout rowLayout;
    public TextView senderView, subjectView, dateView, countView, expandCount, collapseCount;
    public ImageView attachmentIcon, relevanceIndicator, draftIcon, starIcon, flaggedIcon,
            locationIcon, calendarIcon, accountIcon, offerIcon, sharedLinkIcon, shipmentIcon,
            policyViolationIcon, signaturePendingIcon, flagImage;
    public FrameLayout accountContainer, flagContainer, moreContainer, archiveContainer,
            replyContainer;
    public LinearLayout expandContainer, collapseContainer;

    MessageViewHolder(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }
}
