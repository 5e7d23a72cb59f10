/*
 * Shows one email, draft or outbox item inside the inbox activity. onCreateView picks an editable
 * or read-only layout from readOnly. onViewCreated then calls refreshBody, which fills the header
 * through updateBasicInfo, renders HTML into the web view and appends expandable smart-card
 * section rows. Pool messages are looked up in MessagePool by GUID and drafts or outbox items by
 * UUID; tagging, deleting, replying and attachment fetches go out as intents to
 * InkyInterfaceService. The row fields such as attachmentsRow are build-once guards that
 * onDestroyView clears, and the local broadcast receivers are paired across onCreate/onDestroy and
 * onResume/onPause.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.FragmentListener;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.TipManager;
import com.branezo.inky_secure.TipType;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.calendar.MeetingResponse;
import com.branezo.inky_secure.calendar.MessageClass;
import com.branezo.inky_secure.composer.BodyFormat;
import com.branezo.inky_secure.composer.DescrollWebView;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.composer.RecipientType;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.TokenScrollView;
import com.branezo.inky_secure.settings.TagEditorListAdapter;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;

/**
 * Fragment for displaying the contents of an email message.
 */

public class MessageFragment extends Fragment {
    public boolean updating;
    public FragmentListener smartCardHelper;

    /**
     * These fields are part of the persistable state of the fragment. They are filled from serialized
     * data when the fragment is resumed or initialized directly when a new fragment is created.
     */
    int messageGuid;
    /**
     * Set only for types other than NORMAL_MSG and IMAP_DRAFT, where it keys the draft index in
     * MessagePool; setMessageSource clears it for pool messages.
     */
    String draftUuid;
    /**
     * Chooses the data source and, through readOnly, the layout; it stays NORMAL_MSG until
     * setMessageSource or restoreState replaces it.
     */
    MessageType messageType = MessageType.NORMAL_MSG;
    /**
     * When true, the conversation scroller is enabled and given this message's position and the
     * conversation size.
     */
    public boolean fromBasis;
    /**
     * Derived in setMessageSource as true for every type except NORMAL_MSG. It must be settled
     * before onCreateView, because the two layouts assign different sets of view fields.
     */
    boolean readOnly;
    /**
     * Position within the conversation and the conversation's size, passed to the conversation
     * scroller only when fromBasis is set.
     */
    int messageNumber, totalMessages;
    /**
     * GUIDs of the conversation's messages, handed to the conversation scroller in onCreateView
     * and again in updateBasicInfo.
     */
    private ArrayList<Integer> conversationGuids = new ArrayList<>();

    /**
     * The hosting activity, cast in onAttach; it is told when a message is revealed, swiped,
     * dismissed or archived.
     */
    MessageActionListener actionListener;

    private ConversationScrollView conversationView;
    TokenScrollView tokenView;
    LinearLayout messageContainer;
    private View rootView;
    /**
     * The section row fields stay null until the matching add method builds them, and that null
     * check is what stops a later refresh from adding a second copy.
     */
    View headerView, footerView, accountRow,
            attachmentsRow, calendarRow, linkWarningRow, authenticationRow, trackingRow,
            rsvpRow, draftButtons, outboxButtons;

    /**
     * One section per shipment contact and per shared location; null means the rows still need
     * building.
     */
    ArrayList<View> contactRows, sharedLinkRows;

    TagEditorListAdapter tokenAdapter;
    /**
     * toView, ccView and bccView are assigned only for the read-only layout, and nameView only for
     * the editable one.
     */
    TextView nameView, dateView, statusView, fromView, subjectView,
            toView, ccView, bccView;
    LinearLayout cardContainer;
    /**
     * flagView, starView, replyButton, senderIcon and the two S/MIME icons are assigned only for
     * the editable layout, so they stay null in read-only fragments.
     */
    ImageView flagView, starView, avatarView, replyButton, senderIcon,
            encryptedIcon, signedIcon;

    PopupWindow popupWindow, infoPopup;
    /**
     * Renders the message HTML; onCreateView wires it to the filler view, the conversation
     * scroller and the launcher frame.
     */
    DescrollWebView bodyWebView;

    View accountColorBar;
    /**
     * Saved in onCreateView and reused to inflate the section and attachment rows added later.
     */
    LayoutInflater inflater;
    /**
     * Backing list for the tag auto-complete adapter created in onCreateView.
     */
    private ArrayList<SerializableAccount> suggestions = new ArrayList<>();
    /**
     * updateReceiver hears message, settings and attachment-cache broadcasts only while resumed;
     * dismissReceiver hears DISMISS_ACTION from onCreate until onDestroy.
     */
    private BroadcastReceiver updateReceiver = new MessageBroadcastReceiver(this), dismissReceiver = new DelayedRefreshReceiver(this);
    /**
     * One listener serves all three calendar response buttons; each button carries its
     * MeetingResponse in its tag.
     */
    private View.OnClickListener rsvpClickListener = new CalendarEventClickListener(this);
    /**
     * shareMode is set by requestAttachment and read later by openAttachment to choose a send
     * intent over a view intent.
     */
    private boolean loading, shareMode;
    /**
     * viewMode sends openAttachment straight to a chooser; paused mirrors whether the fragment is
     * between onPause and onResume.
     */
    boolean viewMode, paused;
    /**
     * Attached in onCreate, given its container in onCreateView, started in onResume and stopped
     * in onPause.
     */
    private TipManager cardManager = new TipManager();
    Toolbar.OnMenuItemClickListener menuItemListener = new OptionsMenuListener(this);
    /**
     * Cap on attachment rows. When a message has more attachments than this, the last row becomes
     * a link to the full list, so only four real attachments are shown.
     */
    private int maxAttachmentsShown = 5;
    /**
     * Copied from the message relevance in updateBasicInfo and turned into the star icon's alpha.
     */
    float readAlpha;
    /**
     * Current flag state; updateFlagIcon colours flagView from it and can store it in the pool.
     */
    boolean flagged;

    /**
     * Resolved from resources in onCreateView, before anything calls updateFlagIcon.
     */
    int flaggedColor, unflaggedColor;
    InboxPage inboxPage;
    /**
     * When there is no sender image URL, refreshBody clears the bitmap and keeps the chosen
     * fallback drawable id in avatarResId.
     */
    Bitmap avatarBitmap = null;
    int avatarResId = R.drawable.ic_avatar_2;

    /**
     * Local broadcast action that dismissReceiver is registered for in onCreate.
     */
    public static String DISMISS_ACTION = "com.branezo.inky_secure.MSGFRAG_DISMISS_MESSAGE";
    /**
     * Request codes matched in the onActivityResult if-chain; Constants.REQUEST_GOT_IT is checked
     * last in the same chain, so a value equal to one of these would be taken by the earlier
     * branch.
     */
    static int REQUEST_INCREASE = 1, REQUEST_REPLY_CONFIRM = 2, REQUEST_FLAG_CONFIRM = 3,
            REQUEST_QUICK_REPLY = 4, REQUEST_MOVE = 5, REQUEST_FORWARD = 6;

    /**
     * Shorthand for a selectable row with no place.
     */
    private View addSectionRow(String title, int iconId) {
        return addSectionRow(title, iconId, true);
    }

    /**
     * Adds a row with no place; the GUID and row id are passed as zero.
     */
    private View addSectionRow(String title, int iconId, boolean selectable) {
        return addSectionRow(title, iconId, selectable, null, 0, 0);
    }

    /**
     * Inflates a section row, appends it to cardContainer and gives the header an
     * ExpandToggleClickListener that holds the content area, the arrow and the place data. Returns
     * null when the fragment has no view yet, so every caller must check the result before
     * touching the row.
     */
    private View addSectionRow(String title, int iconId, boolean selectable, Place place, int messageGuid, int rowId) {
        View result = null;
        if(getView() != null) {
            result = inflater.inflate(R.layout.message_section_row, cardContainer, false);
            ImageView mainIcon = (ImageView) result.findViewById(R.id.section_image);
            TextView sectionTitle = (TextView) result.findViewById(R.id.section_title);
            mainIcon.setImageResource(iconId);
            sectionTitle.setText(title);
            cardContainer.addView(result);

            LinearLayout sectionContentContainer = (LinearLayout) result.findViewById(R.id.msg_item_content);
            LinearLayout headerLayout = (LinearLayout) result.findViewById(R.id.message_section_layout);
            ImageView sectionArrow = (ImageView) headerLayout.findViewById(R.id.section_arrow);
            // INVISIBLE rather than GONE keeps the arrow's space in the header layout.
            if(!selectable)
                sectionArrow.setVisibility(View.INVISIBLE);
            // The place is stored as the header's tag as well as being passed to the listener.
            if(place != null)
                headerLayout.setTag(place);
            headerLayout.setOnClickListener(new ExpandToggleClickListener(this, selectable, sectionContentContainer, sectionArrow, place, messageGuid, rowId));
        }
        return result;
    }

    /**
     * String.valueOf turns a null into the text null before HTML escaping, so a null attendee
     * field does not throw here; for example, a & b becomes a &amp; b.
     */
    private static String encodeText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Joins the recipients of one role with a comma and a space, so [a, b] gives a, b; returns an
     * empty string when the role's list is null or empty.
     */
    private String getRecipientNames(RecipientType role, OutgoingMessage draft)
    {
        String to = "";
        ArrayList<String> contacts = draft.getRecipients(role);

        if(contacts == null)
            return to;

        for (String c : contacts) {
            if (!to.isEmpty())
                to += ", ";
            to += c;
        }

        return to;
    }

    /**
     * Maps a warning key to a localized banner, reading the words list by position.
     * misleading_link and young_domain need at least four entries, non_sender_URL and spammy_tld
     * three, and bad_subject one; IP_URL and unknown keys use no words.
     */
    String getWarningText(String warning, ArrayList<String> words) {
        String msg;
        if("misleading_link".equals(warning))
            msg = getString(R.string.msg_banner_misleading_link_warning, words.get(3), words.get(1), words.get(2));
        else if("bad_subject".equals(warning))
            msg = getString(R.string.msg_banner_bad_words_warning, words.get(0));
        else if("non_sender_URL".equals(warning))
            msg = getString(R.string.msg_banner_distant_link_warning, words.get(1), words.get(2));
        else if("IP_URL".equals(warning))
            msg = getString(R.string.msg_banner_link_warning);
        else if("young_domain".equals(warning))
            msg = getString(R.string.msg_banner_young_domain_warning, words.get(1), words.get(3));
        else if("spammy_tld".equals(warning))
            msg = getString(R.string.msg_banner_spammy_tld_warning, words.get(2));
        else
            msg = getString(R.string.msg_banner_generic_warning);
        return msg;
    }

    /**
     * Sends a plain reply (not reply-all, not forward) carrying the given text through the
     * service, then reveals the item in the list. The confirmation toast is shown as soon as the
     * request is queued.
     */
    void sendQuickReply(int guid, String reply) {
        Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.REPLY_FORWARD);
        intent.putExtra("GUID", guid);
        intent.putExtra("ReplyAll", false);
        intent.putExtra("Forward", false);
        intent.putExtra("QuickReplyText", reply);
        getActivity().startService(intent);
        actionListener.onItemRevealed(guid);
        AppHelper.showToastRes(inboxPage, R.string.toast_quick_reply_confirm, false);
    }

    /**
     * Asks the service to cache one part of the fragment's current message; the part id arrives
     * from the attachment row.
     */
    void requestAttachment(int partId, boolean share) {
        this.shareMode = share;
        Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.REQUEST_ATTACHMENT_CACHE);
        intent.putExtra("GUID", messageGuid);
        intent.putExtra("PartNumber", partId);
        inboxPage.startService(intent);
    }

    /**
     * The service builds the reply or forward; includingAll and forwarding map to the ReplyAll and
     * Forward extras.
     */
    void startReplyOrForward(int guid, boolean includingAll, boolean forwarding) {
        Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.REPLY_FORWARD);
        intent.putExtra("GUID", guid);
        intent.putExtra("ReplyAll", includingAll);
        intent.putExtra("Forward", forwarding);
        inboxPage.startService(intent);
    }

    /**
     * Acts on the attachment state held in rec.adapter. A viewable file is requested from the
     * cache for viewing, while a fetchable one switches its row to a spinner, is marked
     * DOWNLOADING and has its part requested. A row that is already downloading matches neither
     * branch, so a repeated tap sends no second request.
     */
    void downloadOrOpenAttachment(RelativeLayout layout) {
        ImageView statusIcon = (ImageView) layout.findViewById(R.id.sfa_status_image);
        Button getButton = (Button) layout.findViewById(R.id.sfa_get_button);
        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.sfa_progress);

        // The row layout's tag is the Attachment set in populateAttachments.
        Attachment rec = (Attachment) layout.getTag();

        if(rec.adapter == AttachmentState.READY_TO_VIEW) {
            requestAttachment(rec.status, false);
        } else if(rec.adapter == AttachmentState.READY_TO_GET) {
            statusIcon.setVisibility(View.GONE);
            getButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            // Marking the state before the request lets later taps and updateAttachmentRows see
            // the download as already running.
            rec.adapter = AttachmentState.DOWNLOADING;

            Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
            ArrayList<Integer> rawPartArray = new ArrayList<>(1);
            rawPartArray.add(rec.status);

            intent.putExtra("CoreRequestType", ServiceRequest.REQUEST_MESSAGE_PARTS);
            intent.putExtra("GUID", rec.kind);  // The actual message GUID.
            intent.putExtra("Parts", rawPartArray);
            inboxPage.startService(intent);
        }
    }

    /**
     * Either rebuilds the attachment section from scratch or only refreshes the existing rows,
     * depending on whether the row count still matches what should be shown.
     */
    private void populateAttachments(Message message) {
        boolean refreshNeeded;

        if(attachmentsRow != null) {
            LinearLayout sections = (LinearLayout) attachmentsRow.findViewById(R.id.msg_item_content);
            // Rebuild the row when the number of shown attachments no longer matches.
            refreshNeeded = sections.getChildCount() != Math.min(maxAttachmentsShown, message.getAttachments().size());
            // Example: three rows were built earlier and the message now has four attachments;
            // min(5, 4) is 4, which differs from 3, so the section is removed and built again
            // below.
            if(refreshNeeded) {
                if(sections != null)
                    sections.removeViews(0, sections.getChildCount());
                // Removing the row and clearing the field sends control into the build block that
                // follows.
                ViewGroup mainContainer = (ViewGroup) getView().getRootView().findViewById(R.id.msg_body_container);
                mainContainer.removeView(attachmentsRow);
                attachmentsRow = null;
            } else {
                updateAttachmentRows(message);
            }
        }

        if(attachmentsRow == null) {
            String attachmentFiles;
            LinkedHashMap<String, Attachment> attachments = message.getAttachments();

            // The title is the count plus a singular or plural word: 1 uses the singular string
            // and 2 or more the plural.
            attachmentFiles = Integer.toString(attachments.size()) + " ";
            attachmentFiles += attachments.size() > 1 ? getString(R.string.attachment_list_header_title) : getString(R.string.attachment_list_header_plain_singular);

            attachmentsRow = addSectionRow(attachmentFiles, R.drawable.ic_email_grey_24dp);
            if(attachmentsRow != null) {
                LinearLayout sectionContainer = (LinearLayout) attachmentsRow.findViewById(R.id.msg_item_content);

                int index = 0;
                boolean specialLastItem = false;
                int initialAttachments = attachments.size();
                int maxVisible = initialAttachments;
                // With seven attachments, maxVisible becomes five and specialLastItem is set, so
                // rows 0 to 3 show attachments and row 4 (index maxAttachmentsShown - 1) is the
                // more link. With exactly five attachments, all five rows are real.
                if(maxVisible > maxAttachmentsShown) {
                    maxVisible = maxAttachmentsShown;
                    specialLastItem = true;
                }

                // Copying the map values keeps the LinkedHashMap's insertion order, so rows follow
                // the order in which attachments were added.
                ArrayList<Attachment> rawAttachmentArray = new ArrayList<Attachment>(attachments.values());

                while(index < maxVisible) {
                    View newRow = inflater.inflate(R.layout.message_supplemental_file, null);
                    sectionContainer.addView(newRow);

                    RelativeLayout attachmentLayout = (RelativeLayout) newRow.findViewById(R.id.sfa_main_layout);
                    TextView nameView = (TextView) newRow.findViewById(R.id.sfa_text_view);
                    TextView fileSize = (TextView) newRow.findViewById(R.id.sfa_size_view);
                    ImageView statusIcon = (ImageView) newRow.findViewById(R.id.sfa_status_image);
                    ProgressBar dlProgress = (ProgressBar) newRow.findViewById(R.id.sfa_progress);
                    Button getButton = (Button) newRow.findViewById(R.id.sfa_get_button);

                    // The more row gets no Attachment tag; updateAttachmentRows relies on this to
                    // skip it.
                    if(specialLastItem && index == maxAttachmentsShown - 1) {
                        nameView.setText(getString(R.string.more_attachments_recipient));
                        attachmentLayout.setTag(null);
                        getButton.setVisibility(View.GONE);
                        nameView.setTypeface(null, Typeface.BOLD);
                        attachmentLayout.setOnClickListener(new OpenAttachmentListListener(this));
                    } else {
                        Attachment rec = rawAttachmentArray.get(index);
                        String name = rec.filePath;
                        nameView.setTypeface(null, Typeface.NORMAL);
                        nameView.setText(name);
                        // Size is shown in kilobytes with one decimal, so 2560 bytes gives 2.5 KB;
                        // the decimal separator follows the default locale.
                        fileSize.setText(String.format("%.1f", rec.size / 1024.0f) + " KB");
                        attachmentLayout.setTag(rec);
                        attachmentLayout.setOnClickListener(new ItemClickListener(this));
                        attachmentLayout.setOnLongClickListener(new ItemLongClickListener(this));

                        // Other states keep the inflated default visibility of the button, icon
                        // and spinner.
                        if(rec.adapter == AttachmentState.READY_TO_VIEW) {
                            getButton.setVisibility(View.GONE);
                            statusIcon.setVisibility(View.VISIBLE);
                        } else if(rec.adapter == AttachmentState.DOWNLOADING) {
                            getButton.setVisibility(View.GONE);
                            dlProgress.setVisibility(View.VISIBLE);
                        }

                        // Both the status icon and the get button carry the row layout as their
                        // tag, so their listeners can reach the layout that
                        // downloadOrOpenAttachment expects.
                        statusIcon.setTag(attachmentLayout);
                        statusIcon.setOnClickListener(new AttachmentClickListener(this));
                        getButton.setTag(attachmentLayout);
                        getButton.setOnClickListener(new AttachmentGetClickListener(this));
                    }
                    index++;
                }
            }
        }
    }

    // Add the tag to the current message and push the new tag list to the service.
    void addTag(String text)
    {
        // Only pool messages take tags, and drafts and outbox items are ignored. A duplicate tag
        // is dropped, and the service is contacted only when the list actually changed.
        if (messageType == MessageType.NORMAL_MSG) {
            Message message = MessagePool.getMessage(messageGuid);

            if (message != null && !message.tags.contains(text)) {
                message.tags.add(text);
                pushTagUpdate();
            }
        }
    }

    // Opens or shares the cached file of the given message part.
    void openAttachment(String fullAttachmentPath, int messageGuid, int partNumber) {
        // Builds a content URI through the app's FileProvider authority, then takes one of three
        // paths for the matching attachment: share through an ACTION_SEND chooser, view through a
        // chooser when viewMode is set, or launch a viewer directly and fall back to a chooser.
        // Nothing opens if the message is no longer in the pool or no attachment matches.
        String mimeType;
        String mimeSubtype;
        // The literal text null is treated the same as a missing path.
        if(fullAttachmentPath == null || "null".equals(fullAttachmentPath)) {
            return;
        }

        File attachment = new File(fullAttachmentPath);
        Uri contentUri = null;
        contentUri = FileProvider.getUriForFile(inboxPage, "com.branezo.inky_secure.provider.attachments", attachment);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the receiving app open the content URI without direct file access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Message message = MessagePool.getMessage(messageGuid);
        if(message != null) {
            LinkedHashMap<String, Attachment> attachments = message.getAttachments();
            if(attachments == null)
                return;
            ArrayList<Attachment> rawAttachmentArray = new ArrayList<Attachment>(attachments.values());
            for (Iterator<Attachment> it = rawAttachmentArray.iterator(); it.hasNext();) {
                Attachment rec = it.next();
                // An attachment matches when rec.kind equals the message GUID and rec.status
                // equals the part number; the break stops at the first match.
                if(rec.kind == messageGuid && rec.status == partNumber) {
                    mimeType = rec.mimeType;
                    mimeSubtype = rec.mimeSubtype;
                    if(shareMode) {
                        try {
                            intent.setAction(Intent.ACTION_SEND);
                            // The MIME type is rebuilt from its two parts, so image and png give
                            // image/png.
                            intent.setType(String.format("%s/%s", mimeType, mimeSubtype));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(Intent.createChooser(intent, "How do you want to share?"));
                        }
                        catch(ActivityNotFoundException anfe) {
                            Toast.makeText(inboxPage, R.string.toast_activity_not_found_view_file, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // setDataAndTypeAndNormalize lower-cases the URI scheme and MIME type, the
                        // form that intent matching expects.
                        intent.setDataAndTypeAndNormalize(contentUri, String.format("%s/%s", mimeType, mimeSubtype));
                        if(viewMode) {
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                startActivity(Intent.createChooser(intent, "How do you want to view this?"));
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(inboxPage, R.string.toast_activity_not_found_view_file, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            try {
                                // The direct launch is tried first; only an
                                // ActivityNotFoundException leads to the chooser fallback.
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                // If viewing fails, offer a chooser instead.
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    startActivity(Intent.createChooser(intent, "How do you want to view this?"));
                                } catch (ActivityNotFoundException anfe2) {
                                    Toast.makeText(inboxPage, R.string.toast_activity_not_found_view_file, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    // Cheap method to massage the formatting of raw address fields to make them pretty.
    private String formatAddressLines(String raw)
    {
        // Puts the first chunk on its own line and joins the remaining chunks with single spaces,
        // and <br> separators take precedence over commas. For example, A<br>B<br>C becomes A, a
        // newline, then B C. A comma split keeps the space that followed each comma. Text with
        // neither separator is returned unchanged.
        String[] chunks = raw.split("<br>");
        if(chunks.length > 1) {
            raw = chunks[0] + "\n";
            for(int index = 1; index < chunks.length; index++) {
                raw += chunks[index];
                if (index != chunks.length - 1)
                    raw += " ";
            }
        } else {
            chunks = raw.split(",");
            if(chunks.length > 1) {
                raw = chunks[0] + "\n";
                for(int index = 1; index < chunks.length; index++) {
                    raw += chunks[index];
                    if (index != chunks.length - 1)
                        raw += " ";
                }
            }
        }
        return raw;
    }

    // Refreshes the title and the state of the existing attachment rows.
    private void updateAttachmentRows(Message message) {
        // Only rows that carry an Attachment tag are touched, so the more row keeps its text.
        if(attachmentsRow != null) {
            LinkedHashMap<String, Attachment> attachments = message.getAttachments();
            TextView sectionTitle = (TextView) attachmentsRow.findViewById(R.id.section_title);

            if(attachments != null && sectionTitle != null)
                sectionTitle.setText(Integer.toString(attachments.size()) + " " +
                        (attachments.size() > 1 ? getString(R.string.attachment_list_header_title) : getString(R.string.attachment_list_header_plain_singular)));

            LinearLayout sectionContainer = (LinearLayout) attachmentsRow.findViewById(R.id.msg_item_content);
            if(sectionContainer != null) {
                for(int index = 0; index < sectionContainer.getChildCount(); index++) {
                    RelativeLayout newRow = (RelativeLayout) sectionContainer.getChildAt(index);
                    Attachment rec = (Attachment) newRow.getTag();
                    if(rec != null) {
                        // Only the ready state is pushed to the row; other states keep the
                        // visibility the row already has.
                        if(rec.adapter == AttachmentState.READY_TO_VIEW) {
                            ImageView statusIcon = (ImageView) newRow.findViewById(R.id.sfa_status_image);
                            Button getButton = (Button) newRow.findViewById(R.id.sfa_get_button);
                            ProgressBar progressView = (ProgressBar) newRow.findViewById(R.id.sfa_progress);

                            statusIcon.setVisibility(View.VISIBLE);
                            getButton.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                        ((TextView) newRow.findViewById(R.id.sfa_text_view)).setText(rec.filePath);
                        ((TextView) newRow.findViewById(R.id.sfa_size_view)).setText(String.format("%.1f", rec.size / 1024.0f) + " KB");
                    }
                }
            }
        }
    }

    // Colour the flag icon and, if asked, save the flag status in the message pool.
    void updateFlagIcon(boolean doUpdate) {
        flagView.setColorFilter(flagged ? flaggedColor : unflaggedColor);
        // With doUpdate false only the icon changes, which is how updateBasicInfo shows the stored
        // state without writing it back.
        if(doUpdate) {
            ArrayList<Integer> guids = new ArrayList<>(1);
            guids.add(messageGuid);
            // The pool receives a one-element GUID list, the flagged key and the new value.
            MessagePool.updateFlag(guids, "flagged", flagged);
        }
    }

    /**
     * Builds the warning section once, and only when unsubscribeInfo has a non-empty subject or a
     * non-empty to list. The subject shows the unsubscribe button and the to list shows the reload
     * button; both can appear together.
     */
    private void addSuspiciousLinksRow(final Message message) {
        MessageHeader opts = message.unsubscribeInfo;
        if(opts != null) {
            boolean hasListUnsubscribe = opts.subject != null && opts.subject.length() > 0;
            boolean hasListUnsubscribePost = opts.to != null && opts.to.size() > 0;
            if(hasListUnsubscribe || hasListUnsubscribePost) {
                if (linkWarningRow == null) {
                    linkWarningRow = addSectionRow(getString(R.string.msg_suspicious_link_banner_title), R.drawable.ic_warning_black_24dp);
                    if(linkWarningRow != null) {
                        LinearLayout sectionContainer = (LinearLayout) linkWarningRow.findViewById(R.id.msg_item_content);
                        View newRow = inflater.inflate(R.layout.message_suspicious_links_row, null);
                        TextView textView = (TextView) newRow.findViewById(R.id.suspicious_links_text);
                        textView.setText(getString(R.string.msg_suspicious_link_banner_text, message.senderName));
                        sectionContainer.addView(newRow);

                        if (hasListUnsubscribe) {
                            View unsubscribeButton = newRow.findViewById(R.id.unsubscribe_button);
                            unsubscribeButton.setVisibility(View.VISIBLE);
                            unsubscribeButton.setOnClickListener(new UnsubscribeClickListener(this));
                        }

                        if (hasListUnsubscribePost) {
                            View reloadButton = newRow.findViewById(R.id.reload_button);
                            reloadButton.setVisibility(View.VISIBLE);
                            reloadButton.setOnClickListener(new ReloadClickListener(this));
                        }
                    }
                }
            }
        }
    }

    // Add the package tracking row.
    private void addTrackingRow(final Message message) {
        // Built once, when the message's suspiciousInfo has at least one category.
        if (message.suspiciousInfo.categories.size() > 0 && trackingRow == null) {
            trackingRow = addSectionRow(getString(R.string.msg_available_package_banner_title), R.drawable.ic_local_shipping_grey_24dp);

            if (trackingRow != null) {
                LinearLayout sectionContainer = (LinearLayout) trackingRow.findViewById(R.id.msg_item_content);
                View newRow = inflater.inflate(R.layout.message_tracking_row, null);
                sectionContainer.addView(newRow);

                LinearLayout trackButton = (LinearLayout) newRow.findViewById(R.id.tracking_track_button);
                LinearLayout cancelButton = (LinearLayout) newRow.findViewById(R.id.tracking_cancel_button);

                trackButton.setOnClickListener(new AttachmentListClickListener(this, message));
                cancelButton.setOnClickListener(new DialogClickListener(this));
            }
        }
    }

    /**
     * Runs only for fully fetched messages. The section is created only while remoteContentStatus
     * is 1, but once it exists its title follows later changes: statuses 1, 2 and 3 pick three
     * texts, a VIP sender gets the showing text regardless of status, and any other status blanks
     * the title.
     */
    private void updateRsvpRow(Message message) {
        if(!message.fullyFetched)
            return;
        if(rsvpRow == null && message.remoteContentStatus == 1) {
            rsvpRow = addSectionRow(getString(R.string.msg_banner_remote_content_message), R.drawable.ic_image_grey_24dp, false);
            // The click listener is set on the whole row, not only on its header.
            rsvpRow.setOnClickListener(new InlineRemoteContentClickListener(this));
        }
        if(rsvpRow != null) {
            String message2 = "";
            if(message.hasVipSender()) {
                message2 = getString(R.string.msg_fragment_showing_remote_content_message);
            } else {
                switch(message.remoteContentStatus) {
                    case 1:
                        message2 = getString(R.string.msg_banner_remote_content_message);
                        break;
                    case 2:
                        message2 = getString(R.string.msg_fragment_no_remote_content_message);
                        break;
                    case 3:
                        message2 = getString(R.string.msg_fragment_showing_remote_content_message);
                        break;
                }
            }

            TextView textView = (TextView) rsvpRow.findViewById(R.id.section_title);
            textView.setText(message2);
        }
    }

    // Add the offer row when the message carries offer info.
    private void addAuthenticationRow(final Message message) {
        // offerInfo.selected picks the secondary titles and a red banner; an unselected offer gets
        // the primary titles and green.
        if(message.offerInfo != null && authenticationRow == null) {
            authenticationRow = addSectionRow(getString(R.string.msg_banner_authentication_title), R.drawable.ic_local_offer_grey_24dp);

            if (authenticationRow != null) {
                TextView sectionTitle = (TextView) authenticationRow.findViewById(R.id.section_title);
                LinearLayout sectionContainer = (LinearLayout) authenticationRow.findViewById(R.id.msg_item_content);
                View newRow = inflater.inflate(R.layout.message_offer_row, null);
                sectionContainer.addView(newRow);

                TextView offerTitle1 = (TextView) newRow.findViewById(R.id.msg_offer_title_1);
                TextView offerTitle2 = (TextView) newRow.findViewById(R.id.msg_offer_title_2);
                TextView offerText = (TextView) newRow.findViewById(R.id.msg_offer_text);

                if(!message.offerInfo.selected) {
                    offerTitle1.setText(R.string.msg_offer_primary_title_1);
                    offerTitle2.setText(R.string.msg_offer_primary_title_2);
                    sectionTitle.setTextColor(getResources().getColor(R.color.message_section_banner_green));
                } else {
                    offerTitle1.setText(R.string.msg_offer_secondary_title_1);
                    offerTitle2.setText(R.string.msg_offer_secondary_title_2);
                    sectionTitle.setTextColor(getResources().getColor(R.color.message_section_banner_red));
                }

                offerText.setText(message.offerInfo.name);
            }
        }
    }

    private void addContactRows(Message message) {
        // A non-null shipments list creates contactRows even when the list is empty, which is
        // enough to stop later refreshes from building again.
        if(message.shipments != null && contactRows == null) {
            contactRows = new ArrayList<View>(message.shipments.size());

            for(int index = 0; index < message.shipments.size(); index++) {
                ContactInfo rec = message.shipments.get(index);
                // The title falls back to the email when the contact has no name.
                View newSection = addSectionRow(getString(R.string.msg_location_banner_text, rec.name == null ? rec.email : rec.name), R.drawable.ic_person_pin_grey_24dp);

                // Stops as soon as the fragment has no view.
                if(newSection == null)
                    return;

                contactRows.add(newSection);

                LinearLayout sectionContainer = (LinearLayout) newSection.findViewById(R.id.msg_item_content);
                View newRow = inflater.inflate(R.layout.message_location_row, null);
                sectionContainer.addView(newRow);

                TextView regionRow = (TextView) newRow.findViewById(R.id.msg_location_row_region);
                TextView streetRow = (TextView) newRow.findViewById(R.id.msg_location_row_street);
                TextView emailRow = (TextView) newRow.findViewById(R.id.msg_location_row_email);
                TextView trackRow = (TextView) newRow.findViewById(R.id.msg_location_row_track);
                LinearLayout streetRowLayout = (LinearLayout) newRow.findViewById(R.id.msg_location_row_street_layout);

                regionRow.setText(rec.city);

                // Hide the street row when there is no street.
                if(rec.street != null)
                    streetRow.setText(rec.street);
                else
                    streetRowLayout.setVisibility(View.GONE);

                emailRow.setText(rec.email);

                // Each row's track link gets a listener bound to that row's contact.
                trackRow.setOnClickListener(new TrackPackageClickListener(this, rec));
            }
        }
    }

    private void addSharedLinkRows(Message message) {
        // Needs at least one location. sharedLinkRows is not created otherwise, so the check is
        // repeated on every refresh.
        if(isAdded() && message.locations != null && message.locations.size() > 0 && sharedLinkRows == null) {
            sharedLinkRows = new ArrayList<View>(message.locations.size());

            for(int index = 0; index < message.locations.size(); index++) {
                Place rec = message.locations.get(index);
                // These rows are not selectable. The place, the message's messageId and the row
                // index go to the header's click listener.
                View newSection = addSectionRow(formatAddressLines(rec.name), R.drawable.ic_location_on_grey_24dp, false, rec, message.messageId, index);
                if(newSection == null)
                    continue;
                sharedLinkRows.add(newSection);
            }
        }
    }

    // Find the calendar invite request encoded in the main email part and render it as a section header.
    private void addCalendarRow(final Message message) {
        // Built once, when the message has an appointment. Each response button appears only when
        // validResponses contains it, and a cancelled meeting changes the header text and colour.
        if(message.appointment != null && calendarRow == null) {
            calendarRow = addSectionRow(getString(R.string.calendar_banner_title), R.drawable.ic_date_range_grey_24dp, true);

            if (calendarRow != null) {
                TextView sectionTitle = (TextView) calendarRow.findViewById(R.id.section_title);
                LinearLayout sectionContainer = (LinearLayout) calendarRow.findViewById(R.id.msg_item_content);
                View newRow = inflater.inflate(R.layout.message_calendar_row, null);
                sectionContainer.addView(newRow);

                Button acceptButton = (Button) newRow.findViewById(R.id.msg_calendar_accept_button);
                Button tentativeButton = (Button) newRow.findViewById(R.id.msg_calendar_tentative_button);
                Button declineButton = (Button) newRow.findViewById(R.id.msg_calendar_decline_button);

                acceptButton.setTag(MeetingResponse.ACCEPT);
                tentativeButton.setTag(MeetingResponse.TENTATIVELY_ACCEPT);
                declineButton.setTag(MeetingResponse.DECLINE);

                acceptButton.setOnClickListener(rsvpClickListener);
                tentativeButton.setOnClickListener(rsvpClickListener);
                declineButton.setOnClickListener(rsvpClickListener);

                acceptButton.setVisibility(message.appointment.validResponses.contains(MeetingResponse.ACCEPT) ? View.VISIBLE : View.GONE);
                tentativeButton.setVisibility(message.appointment.validResponses.contains(MeetingResponse.TENTATIVELY_ACCEPT) ? View.VISIBLE : View.GONE);
                declineButton.setVisibility(message.appointment.validResponses.contains(MeetingResponse.DECLINE) ? View.VISIBLE : View.GONE);

                TextView labelText = (TextView) newRow.findViewById(R.id.msg_calendar_event_header);
                labelText.setText(message.appointment.messageEventType == MessageClass.MTG_CANCELLED ? R.string.canceled_appointment_event : R.string.calendar_event);
                labelText.setTextColor(message.appointment.messageEventType == MessageClass.MTG_CANCELLED ? ContextCompat.getColor(inboxPage, R.color.send_as_button) : ContextCompat.getColor(inboxPage, R.color.message_header_rsvp_text));
            }
        }
    }

    // Sync the token view with the tags of the current message.
    final void refreshTokens() {
        // Two-way sync: tags missing from the token view are added, then tokens no longer in
        // message.tags are collected and removed after the scan. GUID 0, used by drafts and outbox
        // items, skips the sync, but the adapter is notified either way. Exceptions are logged,
        // not rethrown.
        Message message = null;
        if(messageGuid != 0) {
            message = MessagePool.getMessage(messageGuid);

            if (message != null && tokenView != null) {
                try {
                    if (message.tags != null) {
                        for (String rec : message.tags) {
                            if (!tokenView.getTokens().contains(rec))
                                tokenView.addToken(rec);
                        }
                        ArrayList<String> adds = new ArrayList<String>();
                        for (String rec : tokenView.getTokens()) {
                            if (!message.tags.contains(rec))
                                adds.add(rec);
                        }
                        for (String rec : adds)
                            tokenView.removeToken(rec);
                    }
                } catch (Exception e) {
                    Log.e("MessageFragment:updateTokens:" + messageGuid, e.toString());
                }
            }
        }

        if (tokenAdapter != null) {
            tokenAdapter.notifyDataSetChanged();
        }
    }

    // Send the message's tag lists to the service and refresh the active core view.
    final void pushTagUpdate() {
        // AlwaysTags carries every current tag and NeverTags every annotation whose count is zero.
        // For example, tags [work] with annotations (home, 0) and (work, 2) send Always [work] and
        // Never [home]. The active core view is then asked to reload.
        if(messageType == MessageType.NORMAL_MSG) {
            Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.MESSAGE_TAG_UPDATE);
            ArrayList<Integer> guids = new ArrayList<>();
            guids.add(messageGuid);
            intent.putIntegerArrayListExtra("GUIDs", guids);
            ArrayList<String> newList = new ArrayList<>();
            ArrayList<String> skipList = new ArrayList<>();
            Message message = MessagePool.getMessage(messageGuid);
            if (message != null) {
                for (String tt : message.tags) {
                    newList.add(tt);
                }
                for (CountedText ct : message.tagAnnotations) {
                    if (ct.count == 0)
                        skipList.add(ct.text);
                }
                intent.putStringArrayListExtra("AlwaysTags", newList);
                intent.putStringArrayListExtra("NeverTags", skipList);
                inboxPage.startService(intent);
                CoreView view = CoreView.getActiveView();
                if(view != null)
                    view.sendViewRequest(true, true, false);
            }
        }
    }

    /**
     * Fills the header from one of two sources. Pool messages (NORMAL_MSG, IMAP_DRAFT) supply
     * sender, subject and date, plus flag, star and S/MIME icons for NORMAL_MSG. If the message is
     * not in the pool yet, the service is asked for it and the method returns without touching the
     * views. Drafts and outbox items come from the draft index and also fill recipients, the
     * account row and the draft or outbox buttons.
     */
    private void updateBasicInfo() {
        Message message;
        OutgoingMessage draft;
        SpannableString from = null, subject = null;
        String date = "";

        if(messageType == MessageType.NORMAL_MSG || messageType == MessageType.IMAP_DRAFT) {
            message = MessagePool.getMessage(messageGuid);
            if(message == null) {
                Intent serviceIntent = new Intent(inboxPage, InkyInterfaceService.class);
                serviceIntent.putExtra("CoreRequestType", ServiceRequest.REQUEST_MESSAGE_INFO);
                serviceIntent.putExtra("GUIDs", Integer.toString(messageGuid));
                // Message parts are requested, but plain and HTML snippets are not.
                serviceIntent.putExtra("RequestParts", true);
                serviceIntent.putExtra("RequestSnippets", false);
                serviceIntent.putExtra("RequestHtmlSnippets", false);
                inboxPage.startService(serviceIntent);
                return;
            }

            message.isLocal = false;

            if(draftButtons != null) {
                draftButtons.setVisibility(message.isPinnedForOffline() ? View.VISIBLE : View.GONE);
            }

            // The scroller is set up again here because the conversation list and position may
            // have changed since onCreateView.
            conversationView.setEnabled(fromBasis);
            conversationView.setGuids(conversationGuids);

            if (fromBasis) {
                conversationView.setCurrentMessage(messageNumber);
                conversationView.setTotalMessages(totalMessages);
            }

            if(messageType == MessageType.NORMAL_MSG) {
                flagged = message.isFlagged();
                updateFlagIcon(false);
                // relevance is cast to float, and AppHelper.toAlpha turns it into the star's
                // alpha.
                readAlpha = (float)message.relevance;
                starView.setAlpha(AppHelper.toAlpha(readAlpha));

                if(encryptedIcon != null) {
                    encryptedIcon.setVisibility(message.smimeInfo != null && message.smimeInfo.overall != null && message.smimeInfo.overall.encrypted ? View.VISIBLE : View.GONE);
                }
                if(signedIcon != null)
                    signedIcon.setVisibility(message.smimeInfo != null && message.smimeInfo.overall != null && message.smimeInfo.overall.signed ? View.VISIBLE : View.GONE);
            }

            if(message.senderName != null) {
                from = new SpannableString(message.senderName);
            } else {
                from = new SpannableString(getString(R.string.guest_recipient_name));
                from.setSpan(new ForegroundColorSpan(Color.GRAY), 0, from.length(), 0);
                from.setSpan(new StyleSpan(Typeface.ITALIC), 0, from.length(), 0);
            }

            if(message.subject != null)
                subject = new SpannableString(message.subject);

            date = message.formattedDate;
            // If the lookup by origin.accountUuid finds nothing, the sender icon keeps its current
            // look. Otherwise account.totalCount is used as the icon resource and
            // account.sortOrder as its tint.
            FolderManager account = (FolderManager) UserProfile.getAccounts().get(message.origin.accountUuid);
            // The sender icon only exists in the editable layout.
            if(senderIcon != null && account != null) {
                senderIcon.setImageResource(account.totalCount);
                senderIcon.setColorFilter(account.sortOrder);
            }
        } else {
            // The boolean selects the index: true for settings drafts, false for outbox messages.
            draft = (OutgoingMessage) MessagePool.getIndex(messageType != MessageType.OUTBOX_MSG).get(draftUuid);
            if (draft == null) {
                Log.e("updateBasicInfo", "Draft Msg GUID: " + draftUuid + " is invalid");
                return;
            }

            // A draft whose account is missing or unknown stops the update and leaves the header
            // as it was.
            if (draft.accountUid == null || !UserProfile.getAccounts().containsKey(draft.accountUid)) {
                Log.e("updateBasicInfo", "Invalid FROM account uuid: " + draft.accountUid);
                return;
            }

            FolderManager account = (FolderManager) UserProfile.getAccounts().get(draft.accountUid);

            if(account.label != null && !account.label.isEmpty()) {
                from = new SpannableString(getString(R.string.msg_fragment_sender_text, account.label));
                // The first six characters of the formatted sender text keep the default colour
                // and the rest turns grey. A string shorter than six clamps the start to its
                // length, which gives an empty span.
                int index = from.length() < 6 ? from.length() : 6;

                from.setSpan(new ForegroundColorSpan(Color.GRAY), index, from.length(), 0);
            } else {
                from = new SpannableString(getString(R.string.msg_fragment_sender_text, getString(R.string.guest_sender_name)));
                int index = 6;
                if (from.length() < 6)
                    index = from.length();

                from.setSpan(new ForegroundColorSpan(Color.GRAY), index, from.length(), 0);
                from.setSpan(new StyleSpan(Typeface.ITALIC), index, from.length(), 0);
            }

            if (draft.subject != null)
                subject = new SpannableString(draft.subject);

            // Seconds become milliseconds (90 seconds gives 90000 ms) before formatting in the
            // device's default date-time style.
            long epoch = draft.getModifiedUtcSeconds() * 1000L;
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeInMillis(epoch);
            date = SimpleDateFormat.getDateTimeInstance().format(cal.getTime());

            String to = getRecipientNames(RecipientType.TO, draft);
            if (to.isEmpty())
                to = getString(R.string.guest_drafts_recipient_name);
            SpannableString toLine = new SpannableString(getString(R.string.msg_fragment_to_recipients, to));
            // Grey starts at character 3 of the to line and the cc line, and at character 4 of the
            // bcc line.
            toLine.setSpan(new ForegroundColorSpan(Color.GRAY), 3, toLine.length(), 0);
            toView.setText(toLine);

            String cc = getRecipientNames(RecipientType.CC, draft);
            SpannableString ccLine = new SpannableString(getString(R.string.msg_fragment_cc_recipients, cc));
            // An empty CC or BCC hides its line instead of showing a bare label.
            if (!cc.isEmpty()) {
                ccLine.setSpan(new ForegroundColorSpan(Color.GRAY), 3, ccLine.length(), 0);
                ccView.setText(ccLine);
            }
            ccView.setVisibility(cc.isEmpty() ? View.GONE : View.VISIBLE);

            String bcc = getRecipientNames(RecipientType.BCC, draft);
            SpannableString bccLine = new SpannableString(getString(R.string.msg_fragment_bcc_recipients, bcc));
            if (!bcc.isEmpty()) {
                bccLine.setSpan(new ForegroundColorSpan(Color.GRAY), 4, bccLine.length(), 0);
                bccView.setText(bccLine);
            }
            bccView.setVisibility(bcc.isEmpty() ? View.GONE : View.VISIBLE);

            // The sending-account row appears only when more than one account exists.
            if (UserProfile.getAccounts().size() > 1) {
                accountRow.setVisibility(View.VISIBLE);
                avatarView.setImageResource(account.totalCount);
                accountColorBar.setBackgroundColor(account.sortOrder);
            } else
                accountRow.setVisibility(View.GONE);

            if (draftButtons != null)
                draftButtons.setVisibility(messageType == MessageType.SETTINGS_DRAFT ? View.VISIBLE : View.GONE);
            if (outboxButtons != null) {
                outboxButtons.setVisibility(messageType == MessageType.OUTBOX_MSG ? View.VISIBLE : View.GONE);
                // Running takes priority over queued. The queue position is shown one-based, so
                // index 0 shows as 1.
                if (draft.sender.running) {
                    statusView.setText(getString(R.string.sending_progress_message));
                } else if (draft.sender.queued) {
                    statusView.setText(getString(R.string.waiting_progress_message, draft.sender.index + 1));
                }
            }
        }

        // A missing or empty subject shows the no-subject text. Any subject equal to that text is
        // then greyed and italicized, including a real subject that happens to match it.
        if(subject == null || subject.toString().isEmpty())
            subject = new SpannableString(getString(R.string.no_message_subject));

        if(getString(R.string.no_message_subject).equals(subject.toString())) {
            subject.setSpan(new ForegroundColorSpan(Color.GRAY), 0, subject.length(), 0);
            subject.setSpan(new StyleSpan(Typeface.ITALIC), 0, subject.length(), 0);
        }

        fromView.setText(from);
        subjectView.setText(subject);
        dateView.setText(date);
    }

    // This method fetches the message slice from the message pool and fills UI email's UI components.
    final void refreshBody() {
        // Does nothing when detached. After updateBasicInfo, it looks up the source again. A fully
        // fetched NORMAL_MSG gets its smart-card sections and body; an unfetched one triggers
        // requestDetails and keeps the placeholder body. Messages with an appointment render
        // through a raw HTML template instead of their body.
        if(!isAdded())
            return;

        updateBasicInfo();

        // Placeholder page used until a fetched body replaces it.
        String body = "<html><head></head><body>" + getString(R.string.no_message_contents) + "</body></html>";

        Message message = null;
        OutgoingMessage draft = null;

        if(messageType == MessageType.NORMAL_MSG || messageType == MessageType.IMAP_DRAFT) {
            message = MessagePool.getMessage(messageGuid);
            if(message == null) {
                Log.e("updateFromMessage", "Msg GUID: " + messageGuid + " is invalid");
                return;
            }
        } else {
            draft = (OutgoingMessage) MessagePool.getIndex(messageType != MessageType.OUTBOX_MSG).get(draftUuid);
            if(draft == null) {
                Log.e("updateFromMessage", "Draft Msg GUID: " + draftUuid + " is invalid");
                return;
            }
        }

        if(messageType == MessageType.NORMAL_MSG && message != null) {
            // Details are requested rather than waited for; the sections below are built on a
            // later refresh, once fullyFetched is set.
            if(!message.fullyFetched) {
                message.requestDetails();
            } else {
                if(message.fromAddresses.size() > 0)
                    nameView.setText(message.fromAddresses.get(0).address);
                else
                    nameView.setText(getString(R.string.guest_sender_address));

                updateRsvpRow(message);
                if(message.hasAttachment())
                    populateAttachments(message);
                addCalendarRow(message);
                addSuspiciousLinksRow(message);
                addTrackingRow(message);
                addAuthenticationRow(message);
                addContactRows(message);
                addSharedLinkRows(message);
                body = message.htmlBody;
            }

            // Without a sender image URL, a letter drawable is looked up by name: sender Bob gives
            // ic_avatar_character_b_icon. getIdentifier returns 0 when no such drawable exists,
            // and the generic avatar is used instead. The chosen id is also passed to
            // MsgFullHeader.
            if(message.senderImageUrl == null || message.senderImageUrl.isEmpty()) {
                // Try to guess the sender's icon.
                int resId = 0;

                if (message.senderName != null && message.senderName.length() > 0) {
                    String iconName = "com.branezo.inky_secure:drawable/ic_avatar_character_" + message.senderName.toLowerCase().substring(0, 1) + "_icon";
                    resId = getResources().getIdentifier(iconName, null, null);
                }

                if (resId == 0)
                    resId = R.drawable.ic_avatar_2;

                avatarView.setImageResource(resId);
                avatarBitmap = null;
                avatarResId = resId;
                MsgFullHeader.setAvatarResource(resId);

                avatarView.setColorFilter(ContextCompat.getColor(inboxPage, R.color.message_header_round_icon));
            } else {
                // Load the sender's avatar image.
                Handler handler = new Handler();

                // The Handler is created on the current thread, so AvatarLoadCallback has a way to
                // post the loaded bitmap back to it.
                UserProfile.avatarLoader.loadBitmap(message.senderImageUrl, new AvatarLoadCallback(this, handler));
            }
        } else if(message != null) {
            // IMAP drafts show their body without the smart cards.
            if(!message.fullyFetched)
                message.requestDetails();
            else
                body = message.htmlBody;
        } else if(draft != null) {
            body = draft.getBody(BodyFormat.FULL);
        }

        // The template's placeholders are filled by plain string replacement. The location and
        // attendee fields are HTML-escaped through encodeText.
        if(message != null && message.appointment != null) {
            String newBody = AppHelper.readRawResource(inboxPage, R.raw.event_message_resource);
            String subject = message.appointment.subject == null || message.appointment.subject.isEmpty() ? getString(R.string.no_message_subject) : message.appointment.subject;

            newBody = newBody.replace("LocationPlaceholder", message.appointment.location == null || message.appointment.location.isEmpty() ? getString(R.string.calendar_no_location_location) : encodeText(message.appointment.location));
            newBody = newBody.replace("TimePlaceholder", message.appointment.describeTime(inboxPage));

            int profileColor = Color.GRAY;
            String address = getString(R.string.guest_sender_name);
            int resId = R.drawable.ic_avatar_2;

            // Without an account, the template keeps grey, the generic avatar and the guest name.
            FolderManager account = (FolderManager) UserProfile.getAccounts().get(message.origin.accountUuid);

            if(account != null) {
                profileColor = account.sortOrder;
                resId = account.totalCount;
                address = account.label;
            }

            newBody = newBody.replace("EmailAddressPlaceholder", address);
            newBody = newBody.replace("ProfilePlaceholder", getResources().getResourceEntryName(resId));
            // Alpha is masked off and the colour is printed as six hex digits, so 0xFF336699 gives
            // #336699.
            newBody = newBody.replace("ProfileColorPlaceholder", String.format("#%06X", (0xFFFFFF & profileColor)));
            newBody = newBody.replace("EmailBodyPlaceholder", message.htmlBody != null ? message.htmlBody : "");

            String requiredAttendees = "";
            if(message.appointment.requiredAttendees != null && !message.appointment.requiredAttendees.isEmpty()) {
                for(Message.AddressInfo rec : message.appointment.requiredAttendees) {
                    // An attendee whose address equals the account label is shown with the bold
                    // guest-attendee label instead of a friendly name.
                    if(rec.address != null && account != null && rec.address.equals(account.label))
                        requiredAttendees += "<p class=\"attendee\"><span><b>" + getString(R.string.msg_fragment_guest_attendee) +"</b> :</span> &lt;" + encodeText(rec.address) + "&gt;</p>";
                    else
                        requiredAttendees += "<p class=\"attendee\"><span>" + encodeText(rec.friendlyName) + " :</span> &lt;" + encodeText(rec.address) + "&gt;</p>";
                }
            }
            // An empty attendee list fills the section's visibility placeholder with hidden and
            // its list placeholder with nothing.
            if(requiredAttendees.isEmpty()) {
                newBody = newBody.replace("RequiredAttendeeVisiblePlaceholder", "hidden");
                newBody = newBody.replace("RequiredAttendeesPlaceholder", "");
            } else {
                newBody = newBody.replace("RequiredAttendeeVisiblePlaceholder", "");
                newBody = newBody.replace("RequiredAttendeesPlaceholder", requiredAttendees);
            }

            String optionalAttendees = "";
            if(message.appointment.optionalAttendees != null && !message.appointment.optionalAttendees.isEmpty()) {
                for(Message.AddressInfo rec : message.appointment.optionalAttendees) {
                    if(rec.address != null && account != null && rec.address.equals(account.label))
                        optionalAttendees += "<p class=\"attendee\"><span><b>" + getString(R.string.msg_fragment_guest_attendee) +"</b> :</span> &lt;" + encodeText(rec.address) + "&gt;</p>";
                    else
                        optionalAttendees += "<p class=\"attendee\"><span>" + encodeText(rec.friendlyName) + " :</span> &lt;" + encodeText(rec.address) + "&gt;</p>";
                }
            }
            if(!optionalAttendees.isEmpty()) {
                newBody = newBody.replace("OptionalAttendeeVisiblePlaceholder", "");
                newBody = newBody.replace("OptionalAttendeesPlaceholder", optionalAttendees);
            } else {
                newBody = newBody.replace("OptionalAttendeeVisiblePlaceholder", "hidden");
                newBody = newBody.replace("OptionalAttendeesPlaceholder", "");
            }
            // The drawable base URL lets the page resolve the drawable entry name placed into
            // ProfilePlaceholder.
            bodyWebView.loadDataWithBaseURL("file:///android_res/drawable/", newBody, "text/html", "utf-8", null);
        } else if (body != null && !body.trim().isEmpty()){
            bodyWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
        } else {
            body = "<html><head></head><body>" + getString(R.string.no_message_body) + "</body></html>";
            bodyWebView.loadData(body, "text/html", "utf-8");
        }

        // The smart-card tip is deferred when at least one section row exists.
        cardManager.setTipDeferred(TipType.MSG_SMART_CARDS, cardContainer.getChildCount() > 0);
    }

    // Queue a new draft built from the message's header info.
    final void createDraftFromSmartCard()
    {
        // Needs unsubscribeInfo with at least one to address. Each address becomes a TO recipient,
        // opts.date becomes the subject and opts.from the body. The draft is queued in the pool
        // before the service is started with CREATE_NEW_DRAFT.
        Message message = MessagePool.getMessage(messageGuid);
        if(message != null) {
            MessageHeader opts = message.unsubscribeInfo;
            if(opts != null && opts.to.size() > 0) {
                Intent serviceIntent = new Intent(inboxPage, InkyInterfaceService.class);
                serviceIntent.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);
                OutgoingMessage draft = new OutgoingMessage();
                draft.type = com.branezo.inky_secure.composer.MessageType.NEW;
                draft.accountUid = message.origin.accountUuid;
                for(String rec : opts.to)
                    draft.addRecipient(RecipientType.TO, rec);
                draft.subject = opts.date;
                draft.setBody(opts.from, BodyFormat.FULL);
                MessagePool.enqueueDelivery(draft);
                inboxPage.startService(serviceIntent);
            }
        }
    }

    final void toggleMessageStatus()
    {
        // Archives the current message through the pool with the $mid key. The listener is told
        // only if the GUID list is still non-empty afterwards, and it receives the flag the pool
        // returned.
        ArrayList<Integer> guids = new ArrayList<>(1);
        guids.add(messageGuid);
        boolean empty = MessagePool.archiveMessages(inboxPage, guids, "$mid");
        if(guids.size() != 0)
            actionListener.onSelectionConfirmed(guids, empty);
    }

    final void deleteMessage()
    {
        // Deletion is sent to the service, and the list is told at once without waiting for the
        // service to finish.
        Intent intent = new Intent(inboxPage, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.DELETE_MESSAGE);
        ArrayList<Integer> guids = new ArrayList<>();
        guids.add(messageGuid);
        intent.putIntegerArrayListExtra("GUIDs", guids);
        inboxPage.startService(intent);
        actionListener.onItemSwiped(messageGuid);
    }

    public void setMessageNumber(int value) {
        messageNumber = value;
    }

    /**
     * Writes the persistable fields under the keys restoreState reads. DraftUUID is written only
     * when set, and restoreState uses its absence to reset draftUuid to null.
     */
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("GUID", messageGuid);
        savedInstanceState.putBoolean("FromBasis", fromBasis);
        savedInstanceState.putInt("MessageNumber", messageNumber);
        savedInstanceState.putInt("TotalMessages", totalMessages);
        savedInstanceState.putIntegerArrayList("ConversationGuids", conversationGuids);
        savedInstanceState.putBoolean("ReadOnly", readOnly);
        if(draftUuid != null)
            savedInstanceState.putString("DraftUUID", draftUuid);
        savedInstanceState.putSerializable("MessageType", messageType);
    }

    // This is used to correlate the calling fragment to a message GUID or Draft UUID value.
    public void setMessageSource(MessageType type, String uuid, int guid) {
        messageType = type;

        if(type == MessageType.NORMAL_MSG || type == MessageType.IMAP_DRAFT) {
            draftUuid = null;
            messageGuid = guid;
        } else {
            draftUuid = uuid;
            messageGuid = 0;
        }

        readOnly = type != MessageType.NORMAL_MSG;
    }

    public void setConversationGuids(ArrayList<Integer> guids) {
        // The list is stored by reference, so changes the caller makes to it later reach the
        // scroller on the next updateBasicInfo.
        conversationGuids = guids;
    }

    public void reloadBody(boolean refresh) {
        refreshBody();
    }

    // Hides the token panel if it is visible. Returns true if it was hidden.
    public boolean closeTokenPanel() {
        boolean result = false;

        if(tokenView != null && tokenView.getVisibility() == View.VISIBLE) {
            tokenView.setVisibility(View.GONE);
            result = true;
        }

        return result;
    }

    public String getDraftUuid() { return draftUuid; }

    /**
     * Marks a message reached by conversation navigation; it is shown from its top.
     */
    public void setHighlight(boolean highlight) {
        // Nothing scrolls before the view exists.
        if (highlight && conversationView != null)
            conversationView.scrollTo(0, 0);
    }

    public void setTotalMessages(int count) { totalMessages = count; }

    public void restoreState(Bundle inState) {
        // NB: This method must be safe for use with the onCreate method!
        if(inState != null) {
            // A null bundle leaves the fields unchanged, so values from setMessageSource survive a
            // fresh onCreate. Missing keys read as 0, false or null.
            messageGuid = inState.getInt("GUID");
            fromBasis = inState.getBoolean("FromBasis");
            totalMessages = inState.getInt("TotalMessages");
            messageNumber = inState.getInt("MessageNumber");
            conversationGuids = inState.getIntegerArrayList("ConversationGuids");
            readOnly = inState.getBoolean("ReadOnly");
            if(inState.containsKey("DraftUUID"))
                draftUuid = inState.getString("DraftUUID");
            else
                draftUuid = null;
            messageType = (MessageType) inState.getSerializable("MessageType");
        }
    }

    public void reload() {
        reloadBody(false);
    }

    public int getMessageGuid() {
        return messageGuid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are acted on. Dialog results can carry a Selection, where Positive
        // counts as affirm, and a Checkbox that turns the related tip off. The request code then
        // picks one action: for example, REQUEST_REPLY_CONFIRM archives only when affirmed, and
        // REQUEST_FLAG_CONFIRM only records the checkbox.
        if(resultCode == Activity.RESULT_OK) {
            String selection = null;
            boolean affirm = false;
            boolean checked = false;

            if(data.hasExtra("Selection")) {
                selection = data.getStringExtra("Selection");
                affirm = "Positive".equals(selection);
            }

            if(data.hasExtra("Checkbox"))
                checked = data.getBooleanExtra("Checkbox", false);

            if(requestCode == REQUEST_INCREASE) {
                ArrayList<Integer> guids = new ArrayList<>();
                guids.add(messageGuid);
                // The Increase extra picks the direction of the relevance change for this message.
                MessagePool.setRelevance(guids, data.getBooleanExtra("Increase", false));
            } else if(requestCode == REQUEST_REPLY_CONFIRM) {
                if(affirm) {
                    if (checked)
                        UserProfile.setArchiveTipDisabled(true);
                    toggleMessageStatus();
                }
            } else if(requestCode == REQUEST_FLAG_CONFIRM) {
                if (checked)
                    UserProfile.setBlockedAppTipDisabled(true);
            } else if(requestCode == REQUEST_QUICK_REPLY) {
                FlurryAgent.logEvent("Got_It_Message");
                // The reply target GUID comes from the result, defaulting to 0, not from this
                // fragment.
                sendQuickReply(data.getIntExtra("GUID", 0), data.getStringExtra("QuickReplyText"));
            } else if(requestCode == REQUEST_MOVE) {
                ArrayList<Integer> guids = data.getIntegerArrayListExtra("GUIDs");
                MessagePool.moveItems(guids, data.getStringExtra("ToAccountUUID"), data.getStringExtra("ToFolderUUID"));
                // Only the first moved GUID is dismissed from the list.
                if(actionListener != null && guids != null && guids.size() > 0) {
                    actionListener.onItemDismissed(guids.get(0));
                }
            } else if(requestCode == REQUEST_FORWARD) {
                // An affirmed forward builds a FORWARD draft addressed to the bulk-incoming
                // recipient string. Its subject and body are formatted from the message subject
                // and suspiciousInfo.name, using the INITIAL body format.
                if(affirm) {
                    Message message = MessagePool.getMessage(messageGuid);
                    if(message != null) {
                        Intent serviceIntent = new Intent(inboxPage, InkyInterfaceService.class);
                        serviceIntent.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);
                        OutgoingMessage draft = new OutgoingMessage();
                        draft.type = com.branezo.inky_secure.composer.MessageType.FORWARD;
                        draft.accountUid = message.origin.accountUuid;
                        draft.addRecipient(RecipientType.TO, getString(R.string.msg_fragment_recipient_bulkincoming));
                        draft.subject = getString(R.string.msg_fragment_forward_subject, message.subject);
                        draft.setBody(getString(R.string.msg_fragment_forward_body, message.suspiciousInfo.name), BodyFormat.INITIAL);
                        MessagePool.enqueueDelivery(draft);
                        inboxPage.startService(serviceIntent);
                    }
                }
            } else if(requestCode == Constants.REQUEST_GOT_IT) {
                if(affirm) {
                    if (checked)
                        UserProfile.setGotItTipDisabled(true);
                    sendQuickReply(messageGuid, getString(R.string.quick_reply_got_it));
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be both an InboxPage and a MessageActionListener; a failed listener cast
        // is rethrown with a message that names the activity.
        inboxPage = (InboxPage) activity;
        try {
            actionListener = (MessageActionListener) activity;
        } catch(ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement MessageActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // State is restored before any view exists, so readOnly and messageType are known when
        // onCreateView picks a layout.
        restoreState(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(DISMISS_ACTION);
        // Registered here and unregistered in onDestroy, so dismiss broadcasts still arrive while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(inboxPage).registerReceiver(dismissReceiver, filter);

        // The last tip pushed, MSG_CONVERSATION, ends up on top of the stack.
        Stack<TipType> availableTips = new Stack<>();
        availableTips.push(TipType.GOT_IT);
        availableTips.push(TipType.QUICK_REPLY);
        availableTips.push(TipType.MSG_RELEVANCE);
        availableTips.push(TipType.MSG_SMART_CARDS);
        availableTips.push(TipType.MSG_CONVERSATION);

        cardManager.attach((android.support.v7.app.AppCompatActivity) getActivity(), availableTips);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation result;

        // When an animation resource is given, the loaded animation gets a
        // CollapseAnimationListener for enter or exit and is wrapped in an AnimationSet that
        // shares its interpolator; otherwise the default is used.
        if(nextAnim == 0) {
            result = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            Animation seed = AnimationUtils.loadAnimation(inboxPage, nextAnim);
            if(seed == null) {
                result = super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                Animation.AnimationListener listener = new CollapseAnimationListener(this, enter);
                seed.setAnimationListener(listener);
                AnimationSet set = new AnimationSet(true);
                result = set;
                set.addAnimation(seed);
            }
        }

        return result;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Read-only fragments get no message menu.
        if(menu == null || readOnly)
            return;

        inflater.inflate(R.menu.message_toolbar_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String body;
        this.inflater = inflater;

        flaggedColor = getResources().getColor(R.color.message_flagged);
        unflaggedColor = getResources().getColor(R.color.message_unflagged);

        // The layout choice fixes which view fields get assigned below, so it depends on readOnly
        // already being set.
        if(readOnly)
            rootView = inflater.inflate(R.layout.fragment_view_message, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_message, container, false);

        // Section rows are added to the body container found from the view's root.
        cardContainer = (LinearLayout) rootView.getRootView().findViewById(R.id.msg_body_container);

        bodyWebView = (DescrollWebView) rootView.findViewById(R.id.msg_body);
        bodyWebView.setFillerView(rootView.findViewById(R.id.msg_body_filler));

        bodyWebView.activity = inboxPage;
        bodyWebView.conversationView = (ConversationScrollView) rootView.findViewById(R.id.msg_conversation_scroller);
        bodyWebView.parentLayout = (FrameLayout) rootView.findViewById(R.id.msg_message_conversation_launcher);

        // Only the editable layout gets the tag editor; its auto-complete suggestions start after
        // one typed character.
        if(!readOnly) {
            tokenView = (TokenScrollView) rootView.findViewById(R.id.msg_upper_token_scroller);
            tokenView.setOnTokenChangeListener(new TokenListenerAdapter(this));
            tokenAdapter = new TagEditorListAdapter(inboxPage, android.R.layout.simple_list_item_1, suggestions);
            tokenAdapter.includeSearchOptions = false;
            tokenView.showAutoComplete();
            tokenView.getAutoCompleteTextView().setOnItemClickListener(new ContactSuggestionClickListener(this));
            tokenView.getAutoCompleteTextView().setAdapter(tokenAdapter);
            tokenView.getAutoCompleteTextView().setThreshold(1);
            tokenView.setOnClickListener(new TokenInputAdapter(this));

            senderIcon = (ImageView) rootView.findViewById(R.id.msg_header_icon);
            rootView.findViewById(R.id.msg_details_header);
            FrameLayout clicker = (FrameLayout) rootView.findViewById(R.id.hide_header_click_area);
            clicker.setOnClickListener(new MessageHeaderClickListener(this));
        } else {
            // Read-only drafts get resume and delete buttons. Outbox items get continue and
            // retract buttons, plus a status line that starts with the sending text.
            if(messageType == MessageType.SETTINGS_DRAFT || messageType == MessageType.IMAP_DRAFT) {
                draftButtons = rootView.findViewById(R.id.msg_draft_options);
                Button resumeButton = (Button)draftButtons.findViewById(R.id.resume_draft_button);
                Button deleteButton = (Button)draftButtons.findViewById(R.id.delete_draft_button);
                resumeButton.setOnClickListener(new ResumeDraftClickListener(this));
                deleteButton.setOnClickListener(new DeleteDraftClickListener(this));
            } else if(messageType == MessageType.OUTBOX_MSG) {
                outboxButtons = rootView.findViewById(R.id.msg_outbox_options);
                Button draftButton = (Button)outboxButtons.findViewById(R.id.retract_draft_button);
                Button continueButton = (Button)outboxButtons.findViewById(R.id.continue_draft_button);
                continueButton.setOnClickListener(new DraftClickListener(this));
                draftButton.setOnClickListener(new UnsendDraftClickListener(this));
                statusView = (TextView) rootView.findViewById(R.id.msg_status_text);
                statusView.setText(getString(R.string.sending_progress_message));
            }
        }

        // Scroller setup mirrors the one in updateBasicInfo, using the state known at creation
        // time.
        conversationView = (ConversationScrollView) rootView.findViewById(R.id.msg_conversation_scroller);
        conversationView.setConversationListener(inboxPage);
        conversationView.setTopView((TextView) rootView.findViewById(R.id.conv_top_text_view));
        conversationView.setBottomView((TextView) rootView.findViewById(R.id.conv_bottom_text_view));
        conversationView.setActivity(inboxPage);
        conversationView.setEnabled(fromBasis);
        conversationView.setGuids(conversationGuids);
        if(fromBasis) {
            conversationView.setCurrentMessage(messageNumber);
            conversationView.setTotalMessages(totalMessages);
        }

        accountRow = rootView.findViewById(R.id.msg_account_notice_row);
        avatarView = (ImageView) rootView.findViewById(R.id.msg_head_icon);
        accountColorBar = rootView.findViewById(R.id.send_from_color_line);
        fromView = (TextView) rootView.findViewById(R.id.msg_snt_from);
        subjectView = (TextView) rootView.findViewById(R.id.msg_subject_text);
        dateView = (TextView) rootView.findViewById(R.id.msg_date_text);
        messageContainer = (LinearLayout) rootView.findViewById(R.id.msg_body_container);

        body = "<html><head></head><body>" + getString(R.string.no_message_contents) + "</body></html>";
        // The empty page loads first, and the no-contents placeholder then stands in until
        // refreshBody supplies the real body.
        bodyWebView.loadUrl("file:///android_res/raw/empty.html");
        bodyWebView.loadData(body, "text/html", "utf-8");

        // Bind the message header icons to their listeners.
        if(!readOnly) {
            encryptedIcon = (ImageView) rootView.findViewById(R.id.msg_header_encrypted_icon);
            signedIcon = (ImageView) rootView.findViewById(R.id.msg_header_signed_icon);
            replyButton = (ImageView) rootView.findViewById(R.id.msg_reply_arrow);

            replyButton.setOnClickListener(new ToggleVisibilityClickListener(this));
            encryptedIcon.setOnClickListener(new ShowPopupClickListener(this, inflater));
            signedIcon.setOnClickListener(new OtherPopupToggleListener(this, inflater));

            nameView = (TextView) rootView.findViewById(R.id.msg_list_title);
            nameView.setText(getString(R.string.no_message_contents));

            flagView = (ImageView) rootView.findViewById(R.id.msg_header_selector);
            flagView.setOnClickListener(new FlaggedToggleListener(this));
            starView = (ImageView) rootView.findViewById(R.id.msg_header_read_remark);
            starView.setOnClickListener(new RelevanceSelectionListener(this));
        } else {
            toView = (TextView) rootView.findViewById(R.id.msg_view_recipient_to);
            ccView = (TextView) rootView.findViewById(R.id.msg_view_recipient_cc);
            bccView = (TextView) rootView.findViewById(R.id.msg_view_recipient_bcc);
        }

        bodyWebView.getSettings().setBuiltInZoomControls(true);
        bodyWebView.getSettings().setJavaScriptEnabled(true);

        // The header is filled now from whatever the pool holds; the body follows in
        // onViewCreated.
        updateBasicInfo();
        cardManager.setTipContainer((ViewGroup)rootView.findViewById(R.id.msg_window), 0);
        // The conversation tip is deferred for messages opened as part of a conversation.
        cardManager.setTipDeferred(TipType.MSG_CONVERSATION, fromBasis);

        return rootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(inboxPage).unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the row guards lets the add methods build fresh sections in a recreated view;
        // otherwise stale rows from the old view would make them skip.
        attachmentsRow = null;
        linkWarningRow = null;
        trackingRow = null;
        authenticationRow = null;
        contactRows = null;
        sharedLinkRows = null;
        rsvpRow = null;
        calendarRow = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (InboxPage.isDualPane())
            InboxPage.getSecondaryToolbar();
        else
            InboxPage.getPrimaryToolbar();

        // Updates are received only between onResume and onPause.
        LocalBroadcastManager.getInstance(inboxPage).unregisterReceiver(updateReceiver);
        paused = true;
        cardManager.stopScheduling();
    }

    @Override
    public void onResume() {
        super.onResume();

        Toolbar appBar;
        if (InboxPage.isDualPane())
            appBar = InboxPage.getSecondaryToolbar();
        else
            appBar = InboxPage.getPrimaryToolbar();

        // The shared toolbar is cleared first so items from another fragment do not remain; the
        // message menu is inflated only for editable messages.
        Menu menu = appBar.getMenu();
        if (menu != null)
            menu.clear();

        if (!readOnly) {
            appBar.inflateMenu(R.menu.message_toolbar_menu);
            appBar.setOnMenuItemClickListener(menuItemListener);

            Message msg = MessagePool.getMessage(messageGuid);
            // getMenu returned the toolbar's own menu, which inflateMenu has just filled, so the
            // reply-all item can be found in it.
            if (msg != null && menu != null)
                menu.findItem(R.id.action_reply_all).setVisible(msg.showReplyAll);
        } else {
            // Make sure any old toolbar handlers are cleared.
            appBar.setOnMenuItemClickListener(null);
        }

        paused = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.MESSAGES_UPDATED");
        filter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
        filter.addAction("com.branezo.inky_secure.ATTACHMENT_CACHED");
        LocalBroadcastManager.getInstance(inboxPage).registerReceiver(updateReceiver, filter);
        // Tokens are synced on every resume to pick up tag changes made while the fragment was
        // paused.
        refreshTokens();
        cardManager.scheduleTips();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        saveState(out);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Body and smart cards are built only here, once getView() returns the view that
        // addSectionRow requires.
        reloadBody(false);
    }
}
