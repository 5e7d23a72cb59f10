/*
 * Binds ListItem rows to a message list with three row kinds: section headers labelled from
 * UserProfile.characterIds, plain dividers, and message rows that show either a stored draft or a
 * Message fetched from MessagePool by id. attach must run before any row is drawn, because it sets
 * the shared inflater, the activity and fragment the click listeners use, and the flag colors. The
 * row count comes from setCount, not from the backing list. Each message row tags its controls
 * with the message id, or with the Message itself for expand and collapse. One shared listener per
 * control reads that tag and forwards to the MessageActionListener2 given to setListener.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.composer.RecipientType;
import com.branezo.inky_secure.helper.AppHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MessageHeaderAdapter extends ArrayAdapter<ListItem> {

    /**
     * View types reported to the ListView so that it only hands getView a recycled view inflated
     * for the same row kind.
     */
    private static final int VIEW_TYPE_HEADER       = 0;
    private static final int VIEW_TYPE_MESSAGE      = 1;
    private static final int VIEW_TYPE_DIVIDER      = 2;
    private static final int VIEW_TYPE_SPARE        = 3;

    /**
     * Static, so every adapter instance shares the inflater, activity and fragment from the most
     * recent attach call.
     */
    private static LayoutInflater inflater;
    static Activity activity;
    static Fragment fragment;
    /**
     * Row count reported by getCount; it stays 0, so no rows show, until setCount is called.
     */
    private int count;
    private boolean selectionEnabled;
    /**
     * Flag tint colors resolved once in attach: flaggedColor for flagged messages, and
     * defaultColor for unflagged messages and for drafts.
     */
    private int flaggedColor;
    private int defaultColor;
    /**
     * Receives row actions from the click listeners; while it is null those listeners return
     * early, though the flag toggle and the reply launch still run.
     */
    MessageActionListener2 listener;

    public MessageHeaderAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public MessageHeaderAdapter(Context context, int resource, List<ListItem> items) {
        super(context, resource, items);
    }

    public MessageHeaderAdapter(Context context, int textViewResourceId, ListItem[] objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Keep this no larger than the number of items, since getView, getItemViewType and isEnabled
     * call getItem for every position below it.
     */
    public void setCount(int itemCount) {
        count = itemCount;
    }

    /**
     * Call before the list draws: getView inflates with the inflater set here, and the draft and
     * message branches read activity and both colors.
     */
    public void attach(Activity act, Fragment frag) {
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = act;
        flaggedColor = activity.getResources().getColor(R.color.red_dark_selected);
        defaultColor = activity.getResources().getColor(R.color.flag_unselected);
        fragment = frag;
    }

    public void setListener(MessageActionListener2 callback) {
        listener = callback;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    /**
     * Replaces ArrayAdapter's list size with the value given to setCount.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        ListItem item = getItem(position);
        if (item == null) {
            Log.e("MessageHeaderAdapter::getItemViewType", "Null item at position: " + position);
            // -1 is AdapterView's ignore type, so the view for a null item is not kept for
            // recycling.
            viewType = -1;
        } else {
            if (item.isHeader) {
                viewType = VIEW_TYPE_HEADER;
            } else if (item.isDivider) {
                viewType = VIEW_TYPE_DIVIDER;
            } else {
                viewType = VIEW_TYPE_MESSAGE;
            }
        }
        return viewType;
    }

    /**
     * One instance per control is shared by all rows; each row's tag tells the listener which
     * message was tapped.
     */
    View.OnClickListener flagClickListener = new FlagClickListener(this);
    View.OnClickListener archiveClickListener = new ArchiveClickListener(this);
    View.OnClickListener replyClickListener = new ReplyClickListener(this);
    View.OnClickListener expandClickListener = new ExpandClickListener(this);
    View.OnClickListener collapseClickListener = new CollapseClickListener(this);
    View.OnClickListener moreClickListener = new MoreClickListener(this);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Context context = getContext();

        ListItem item = getItem(position);
        // Only a fresh view is inflated and given a holder; a recycled one already carries the
        // holder for its row kind, so these lookups run once per view.
        if (view == null) {
            if (item.isHeader) {
                view = inflater.inflate(R.layout.list_header, null);
                HeaderViewHolder holder = new HeaderViewHolder(this);
                holder.label = (TextView) view.findViewById(R.id.list_header_label);
                view.setTag(holder);
            } else if (item.isDivider) {
                view = inflater.inflate(R.layout.list_divider, null);
            } else {
                view = inflater.inflate(R.layout.list_message, null);
                MessageViewHolder holder = new MessageViewHolder(this);
                holder.selectionBar = view.findViewById(R.id.selectionBar);
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.rowLayout);
                holder.senderView = (TextView) view.findViewById(R.id.senderView);
                holder.subjectView = (TextView) view.findViewById(R.id.subjectView);
                holder.dateView = (TextView) view.findViewById(R.id.dateView);
                holder.attachmentIcon = (ImageView) view.findViewById(R.id.attachmentIcon);
                holder.relevanceIndicator = (ImageView) view.findViewById(R.id.relevanceIndicator);
                holder.draftIcon = (ImageView) view.findViewById(R.id.draftIcon);
                holder.starIcon = (ImageView) view.findViewById(R.id.starIcon);
                holder.countView = (TextView) view.findViewById(R.id.messageCountView);
                holder.flaggedIcon = (ImageView) view.findViewById(R.id.flaggedIcon);
                holder.locationIcon = (ImageView) view.findViewById(R.id.locationIcon);
                holder.calendarIcon = (ImageView) view.findViewById(R.id.calendarIcon);
                holder.accountIcon = (ImageView) view.findViewById(R.id.accountIcon);
                holder.accountColorView = view.findViewById(R.id.accountColorView);
                holder.accountContainer = (FrameLayout) view.findViewById(R.id.accountContainer);
                holder.offerIcon = (ImageView) view.findViewById(R.id.offerIcon);
                holder.sharedLinkIcon = (ImageView) view.findViewById(R.id.sharedLinkIcon);
                holder.shipmentIcon = (ImageView) view.findViewById(R.id.shipmentIcon);
                holder.localIndicator = view.findViewById(R.id.localIndicator);
                holder.policyViolationIcon = (ImageView) view.findViewById(R.id.policyViolationIcon);
                holder.signaturePendingIcon = (ImageView) view.findViewById(R.id.signaturePendingIcon);

                view.setTag(holder);

                holder.flagContainer = (FrameLayout) view.findViewById(R.id.flagContainer);
                // Listeners are attached only at inflation; per-row binding below changes just the
                // tags they read.
                holder.flagContainer.setOnClickListener(flagClickListener);
                holder.flagImage = (ImageView) holder.flagContainer.findViewById(R.id.flagImage);

                holder.moreContainer = (FrameLayout) view.findViewById(R.id.messageMore);
                holder.moreContainer.setOnClickListener(moreClickListener);

                holder.archiveContainer = (FrameLayout) view.findViewById(R.id.messageDelete);
                holder.archiveContainer.setOnClickListener(archiveClickListener);

                holder.replyContainer = (FrameLayout) view.findViewById(R.id.messageReply);
                holder.replyContainer.setOnClickListener(replyClickListener);

                holder.expandContainer = (LinearLayout) view.findViewById(R.id.messageExpandCount);
                holder.expandContainer.setOnClickListener(expandClickListener);

                holder.collapseContainer = (LinearLayout) view.findViewById(R.id.messageCollapseCount);
                holder.collapseContainer.setOnClickListener(collapseClickListener);

                holder.expandCount = (TextView) holder.expandContainer.findViewById(R.id.messageExpandCountView);
                holder.collapseCount = (TextView) holder.collapseContainer.findViewById(R.id.messageCollapseCountView);
            }
        }

        if (item.isHeader) {
            HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
            // Guards against an index past the list; when it fails, the label keeps the text of
            // the recycled view.
            if (item.headerIndex < UserProfile.characterIds.size()) {
                holder.label.setText(UserProfile.characterIds.get(item.headerIndex));
            }
        }
        else if (!item.isDivider) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();

            // Draft rows: each view a message row may have changed is reset here, because the view
            // may be recycled from a message row.
            if (item.draft != null) {
                holder.flagImage.setColorFilter(defaultColor);

                holder.rowLayout.setSelected(item.draft.isPlain);

                holder.selectionBar.setVisibility(View.VISIBLE);
                holder.rowLayout.setVisibility(View.VISIBLE);

                String subjectText;
                // Shows the first TO recipient, or the no-recipient string when that list is null
                // or empty.
                String sender = context.getString(R.string.msg_no_recipient);
                ArrayList<String> recipients = item.draft.getRecipients(RecipientType.TO);
                if (recipients != null && recipients.size() > 0) {
                    sender = recipients.get(0);
                }

                holder.senderView.setText(activity.getString(R.string.draft_to_format, sender));
                holder.senderView.setTypeface(null, Typeface.NORMAL);
                holder.localIndicator.setVisibility(View.GONE);

                subjectText = getContext().getString(R.string.msg_no_subject);

                // A null or empty subject shows the no-subject string in gray instead.
                if (item.draft.subject != null && !item.draft.subject.isEmpty()) {
                    subjectText = item.draft.subject;
                    holder.subjectView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }
                else
                    holder.subjectView.setTextColor(ContextCompat.getColor(activity, R.color.gray_400));

                holder.subjectView.setText(subjectText);

                holder.dateView.setText("");

                Calendar cal = GregorianCalendar.getInstance();
                // Casts to long before multiplying: 3,000,000 seconds times 1000 is 3,000,000,000,
                // past the int maximum of 2,147,483,647, so int arithmetic would wrap negative.
                cal.setTimeInMillis(((long) item.draft.getModifiedUtcSeconds()) * 1000);
                DateFormat sdf  = SimpleDateFormat.getDateTimeInstance();

                holder.dateView.setText(sdf.format(cal.getTime()));

                // The account badge shows only when more than one account exists; a null or
                // unknown accountUid gets the gray fallback icon and color.
                if (UserProfile.getAccounts().size() > 1) {
                    holder.accountContainer.setVisibility(View.VISIBLE);
                    if (item.draft.accountUid != null && UserProfile.getAccounts().containsKey(item.draft.accountUid)) {
                        holder.accountIcon.setImageResource(UserProfile.getAccounts().get(item.draft.accountUid).totalCount);
                        holder.accountColorView.setBackgroundColor(UserProfile.getAccounts().get(item.draft.accountUid).sortOrder);
                    }
                    else {
                        holder.accountIcon.setImageResource(R.drawable.ic_account_box_gray_600_24dp);
                        holder.accountColorView.setBackgroundColor(getContext().getResources().getColor(R.color.gray_200));
                    }
                }
                else
                    holder.accountContainer.setVisibility(View.GONE);

                // With showCount set, the badge shows the draft sender's attempts; otherwise it is
                // INVISIBLE, keeping its space in the layout.
                holder.countView.setText(item.showCount ? Integer.toString(item.draft.sender.attempts) : "1");
                holder.countView.setVisibility(item.showCount ? View.VISIBLE : View.INVISIBLE);
                holder.attachmentIcon.setVisibility((item.draft.getAttachments() != null && item.draft.getAttachments().size() > 0) ? View.VISIBLE : View.GONE);
                holder.draftIcon.setVisibility(View.GONE);
                holder.flaggedIcon.setVisibility(View.GONE);
                holder.policyViolationIcon.setVisibility(View.GONE);
                holder.signaturePendingIcon.setVisibility(View.GONE);
                holder.starIcon.setVisibility(View.GONE);
                holder.offerIcon.setVisibility(View.GONE);
                holder.locationIcon.setVisibility(View.GONE);
                holder.calendarIcon.setVisibility(View.GONE);
                holder.shipmentIcon.setVisibility(View.GONE);
                holder.sharedLinkIcon.setVisibility(View.GONE);
                // Alpha 0 hides the relevance indicator without removing its space.
                holder.relevanceIndicator.setAlpha(0);
            } else {
                // Message rows look up the Message in the pool by id on every bind.
                Message message = MessagePool.getMessage(item.messageId);

                // With no pooled message, only the relevance indicator is cleared; the other views
                // keep whatever they showed before.
                if (message == null)
                    holder.relevanceIndicator.setAlpha(0);
                else {
                    // Clears isPinned on the shared Message once the current time passes its
                    // timestamp; while it stays set, the row's selection bar and body are hidden.
                    if (Calendar.getInstance().getTimeInMillis() > message.timestamp)
                        message.isPinned = false;

                    holder.selectionBar.setVisibility(message.isPinned ? View.GONE : View.VISIBLE);
                    holder.rowLayout.setVisibility(message.isPinned ? View.GONE : View.VISIBLE);

                    holder.rowLayout.setSelected(message.isDraft);

                    holder.flagImage.setColorFilter((message.isFlagged() ? flaggedColor : defaultColor));

                    // Integer tags read by the flag, more, archive and reply listeners.
                    holder.flagContainer.setTag(message.messageId);
                    holder.moreContainer.setTag(message.messageId);
                    holder.archiveContainer.setTag(message.messageId);
                    holder.replyContainer.setTag(message.messageId);

                    // Expand and collapse receive the Message itself, so rank is set before
                    // tagging: 1 for a message pinned for offline, otherwise the item's count.
                    message.rank = message.isPinnedForOffline() ? 1 : item.count;
                    holder.expandContainer.setTag(message);
                    holder.collapseContainer.setTag(message);

                    String countText;

                    // For example, count 3 gives "(3)", while count 1 or a message pinned for
                    // offline gives an empty label.
                    if (message.isPinnedForOffline() || item.count <= 1)
                        countText = "";
                    else
                        countText = "(" + item.count + ")";

                    holder.expandCount.setText(countText);
                    holder.collapseCount.setText(countText);

                    // Sender line priority: the pinned-for-offline format, then the origin-sync
                    // format, both built from the recipient; otherwise the sender name.
                    if (message.isPinnedForOffline())
                        holder.senderView.setText(activity.getString(R.string.call_appointment_sender_format, message.recipient));
                    else if (message.isOriginSyncEnabled())
                        holder.senderView.setText(activity.getString(R.string.secure_drive_sender_format, message.recipient));
                    else
                        holder.senderView.setText(message.senderName);

                    holder.subjectView.setText(message.subject);

                    // Grays the subject when it equals the localized no-subject string.
                    if (activity.getString(R.string.msg_no_subject).equals(message.subject))
                        holder.subjectView.setTextColor(ContextCompat.getColor(activity, R.color.gray_400));
                    else
                        holder.subjectView.setTextColor(ContextCompat.getColor(activity, R.color.black));

                    // Recomputes relativeTime on the pooled Message so the shown age reflects bind
                    // time.
                    message.refreshRelativeTime();
                    holder.dateView.setText(message.relativeTime);

                    holder.attachmentIcon.setVisibility(message.hasAttachment() ? View.VISIBLE : View.GONE);
                    holder.draftIcon.setVisibility(message.isDraft() ? View.VISIBLE : View.GONE);
                    holder.flaggedIcon.setVisibility(message.isFlagged() ? View.VISIBLE : View.GONE);
                    holder.signaturePendingIcon.setVisibility(message.smimeInfo != null && message.smimeInfo.pending ? View.VISIBLE : View.GONE);
                    holder.policyViolationIcon.setVisibility(message.smimeInfo != null && message.smimeInfo.signingPolicyViolation ? View.VISIBLE : View.GONE);
                    holder.starIcon.setVisibility(message.isStarred() ? View.VISIBLE : View.GONE);
                    holder.offerIcon.setVisibility(message.offerInfo != null ? View.VISIBLE : View.GONE);
                    holder.locationIcon.setVisibility((message.locations != null && message.locations.size() > 0 ? View.VISIBLE : View.GONE));
                    holder.calendarIcon.setVisibility((message.appointment != null ? View.VISIBLE : View.GONE));
                    holder.shipmentIcon.setVisibility((message.shipments != null && message.shipments.size() > 0 ? View.VISIBLE : View.GONE));
                    holder.sharedLinkIcon.setVisibility((message.sharedLinks != null && message.sharedLinks.links != null && message.sharedLinks.links.size() > 0 ? View.VISIBLE : View.GONE));
                    // Relevance, converted to float, is mapped to an alpha by AppHelper.toAlpha.
                    holder.relevanceIndicator.setAlpha(AppHelper.toAlpha((float) message.relevance));

                    // Message rows never show the account badge, unlike drafts.
                    holder.accountContainer.setVisibility(View.GONE);

                    // Runs after the no-subject color choice, so for messages the read state sets
                    // the final subject color; unread rows also get a bold sender.
                    if (message.isUnread()) {
                        holder.senderView.setTypeface(null, Typeface.BOLD);
                        holder.subjectView.setTextColor(activity.getResources().getColor(R.color.black_text_primary));
                    } else {
                        holder.senderView.setTypeface(null, Typeface.NORMAL);
                        holder.subjectView.setTextColor(activity.getResources().getColor(R.color.black_text_secondary));
                    }
                    holder.countView.setText(Integer.toString(item.count));
                    // The count text is always set but shown only above 1; INVISIBLE keeps the
                    // layout stable.
                    holder.countView.setVisibility(item.count > 1 ? View.VISIBLE : View.INVISIBLE);

                    holder.localIndicator.setVisibility(message.isLocal ? View.VISIBLE : View.GONE);
                }
            }

        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every type getItemViewType returns (0 to 2), since the ListView sizes its
        // recycle pools from this.
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers, dividers and null items cannot be clicked or selected.
        boolean result = false;
        ListItem item = getItem(position);
        if (item == null) {
            Log.e("MessageHeaderAdapter::isEnabled", "Null item at position: " + position);
        } else {
            result = (!item.isHeader && !item.isDivider);
        }
        return result;
    }
}
