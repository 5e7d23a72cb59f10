/*
 * Process-wide static store for incoming messages keyed by GUID, the outbox and drafts lists with
 * their uuid indexes, queues of outgoing messages, and per-mailbox dirty flags. Incoming data
 * enters through updateMessage, which updates or creates Message objects, re-orders messageIds and
 * marks mailboxes dirty. Actions on messages (move, flag, relevance, archive, spam, send, sender
 * tagging) are started as Intents to InkyInterfaceService whose CoreRequestType extra selects the
 * request, most of them through the Context stored by setContext, so that must be called first.
 * Outgoing lists are ordered by insertSorted and trimmed by retainOutgoing; their indexes change
 * only when rebuildIndex runs.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ContactInfo;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MessagePool {
    /**
     * Entries are created only by updateMessage with updateDate true and dropped by removeMessage
     * or reset.
     */
    private static HashMap<Integer, Message> messages = new HashMap<Integer, Message>();
    /**
     * GUIDs ordered by most recent update; updateMessage moves a GUID to the end each time.
     */
    private static LinkedHashSet<Integer> messageIds = new LinkedHashSet<Integer>();
    /**
     * Messages whose senders are blocked as soon as their parts (with the addresses) arrive.
     */
    private static HashSet<Integer> pendingBlocks = new HashSet<Integer>();
    private static int maxMessages = 1000;
    private static float relevanceFactor = .15f;
    /**
     * Mailbox uuid to dirty state. updateMessage sets every stored entry to true but never adds
     * keys, so only mailboxes passed to clearFlag at least once can become dirty: after
     * clearFlag("A") and one update, isDirty("A") is true while isDirty("B") stays false.
     */
    private static Hashtable<String, Boolean> dirtyFlags = new Hashtable<String,Boolean>();
    /**
     * Pending sends, filled by enqueueSend and sendOutboxMessage; other code drains it through
     * getSendQueue.
     */
    static private LinkedList<OutgoingMessage> sendQueue = new LinkedList<OutgoingMessage>();
    static private LinkedList<OutgoingMessage> deliveryQueue = new LinkedList<OutgoingMessage>();
    static private LinkedList<OutgoingMessage> retryQueue = new LinkedList<OutgoingMessage>();
    /**
     * Kept newest-modified first by insertSorted; outboxIndex and draftIndex mirror these lists
     * only as of the last rebuildIndex.
     */
    static private LinkedList<OutgoingMessage> outbox = new LinkedList<OutgoingMessage>();
    static private HashMap<String, OutgoingMessage> outboxIndex = new HashMap<String, OutgoingMessage>();
    static private LinkedList<OutgoingMessage> drafts = new LinkedList<OutgoingMessage>();
    static private HashMap<String, OutgoingMessage> draftIndex = new HashMap<String, OutgoingMessage>();

    /**
     * Set by setContext and used to start service requests in most methods here, including the
     * blocking that updateMessage triggers; null until set.
     */
    static private Context context;

    public static void init() {

    }

    /**
     * Updates the pooled message from jo, creating it only when updateDate is true; an unknown
     * GUID with updateDate false changes nothing but the dirty flags. Any exception is logged and
     * swallowed.
     */
    public static void updateMessage(int guid, JSONObject jo, boolean updateDate, boolean markUnread, boolean allowNotify){
        try {
            Message m = messages.get(guid);
            if (m == null && updateDate) {
                m = new Message(guid);
                messages.put(guid, m);
            }

            if (m != null) {
                m.updateFrom(jo, markUnread, allowNotify);
                // The senders of a message blocked before it was opened are blocked once its
                // addresses are in
                if (!m.fromAddresses.isEmpty() && pendingBlocks.remove(guid))
                    blockSenders(context, new ArrayList<>(java.util.Collections.singletonList(guid)));
                // LinkedHashSet keeps the first insertion position on re-add, so the GUID is
                // removed and added again to move it to the end.
                if (messageIds.contains(guid)){
                    messageIds.remove(guid);
                }
                messageIds.add(guid);
            }
        }
        catch (Exception e){
            Log.e("MessagePool.updateMessage", e.toString());
        }

        // Outside the try, so it runs even when the update failed or the GUID was ignored, and it
        // marks every stored mailbox, not only the message's own.
        for (Map.Entry<String, Boolean> entry : dirtyFlags.entrySet()){
            entry.setValue(true);
        }
    }

    /**
     * Blocks the senders of the messages (blockSenders). Afterwards all GUIDs are reported as spam
     * in one request.
     */
    public static void markAsSpam(Activity activity, Fragment sourceFragment, int sourceCode, ArrayList<Integer> guids) {
        // Sender tagging is requested first; senders of unopened messages are only tagged later,
        // from updateMessage, after this spam request.
        blockSenders(activity, guids);

        Intent intent = new Intent(activity, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.MARK_MESSAGES_AS_SPAM);
        intent.putExtra("GUIDs", guids);
        activity.startService(intent);

        if (UserProfile.shouldShowBlockedAppTip() && !UserProfile.getMailbox("blocked").hidden) {
            DialogActivity.showOptionsDialog(activity, sourceFragment, sourceCode,
                    activity.getString(R.string.blocked_tip_title),
                    activity.getString(R.string.blocked_tip_text, "", ""),
                    "", activity.getString(R.string.OK), "", true, false);
        }
    }

    /**
     * For each sender of each message, asks the service to add "#blocked" to that sender's
     * always-tags while keeping its existing always and never tags. A list summary carries no
     * addresses, so a message not opened yet has its parts asked for, and updateMessage blocks
     * its senders when they arrive.
     */
    private static void blockSenders(Context activity, ArrayList<Integer> guids) {
        for (int id : guids) {
            Message m = MessagePool.getMessage(id);
            // An empty address list means only the summary is loaded: remember the GUID and ask
            // for details, so the tagging below does nothing for it now.
            if (m != null && m.fromAddresses.isEmpty()) {
                pendingBlocks.add(id);
                m.requestDetails();
            }
            if (m != null && m.fromAddresses != null && m.fromAddresses.size() > 0) {
                for (Message.AddressInfo ai : m.fromAddresses) {
                    Intent intent = new Intent(activity, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.SENDER_TAG_UPDATE);
                    intent.putExtra("EmailAddress", ai.address);
                    // Each request names one address and the single GUID it came from.
                    ArrayList<Integer> guidList = new ArrayList<Integer>();
                    guidList.add(id);
                    intent.putExtra("GUIDs", guidList);
                    ArrayList<String> alwaysTags = new ArrayList<String>();
                    ArrayList<String> neverTags = new ArrayList<String>();

                    // Existing tags come from the first identity whose email matches the address
                    // exactly; a positive count makes an always-tag, zero or less a never-tag.
                    for (ContactInfo ci : UserProfile.identities) {
                        if (ci.email != null && ci.email.equals(ai.address)) {
                            for (CountedText t : ci.tags) {
                                if (t.count > 0) {
                                    alwaysTags.add(t.text);
                                } else {
                                    neverTags.add(t.text);
                                }
                            }
                            break;
                        }
                    }

                    // Nothing is sent when the sender already has #blocked among its always-tags.
                    // Example: tags work:1 and promo:0 send always [work, #blocked] and never
                    // [promo].
                    if (!alwaysTags.contains("#blocked")) {
                        alwaysTags.add("#blocked");
                        intent.putStringArrayListExtra("AlwaysTags", alwaysTags);
                        intent.putStringArrayListExtra("NeverTags", neverTags);
                        activity.startService(intent);
                    }
                }
            }
        }
    }

    public static void setContext(Context context){
        MessagePool.context = context;
    }

    /**
     * Returns null for an unknown GUID.
     */
    public static Message getMessage(int guid){
        return (messages.containsKey(guid) ? messages.get(guid) : null);
    }

    public static void enqueueSend(OutgoingMessage om){
        sendQueue.add(om);
    }

    /**
     * A message whose uuid is already in the list replaces that entry at its old position, without
     * re-sorting even if its modified time changed. Neither pass touches the uuid index; call
     * rebuildIndex afterwards.
     */
    public static void insertSorted(OutgoingMessage om, boolean isOutbox) {
        boolean inserted = false;
        LinkedList<OutgoingMessage> box =isOutbox ? outbox : drafts;

        for (int k = 0; k < box.size(); k++) {
            if (box.get(k).getUuid().equals(om.getUuid())) {
                // Found a UUID match, replace in-place and return
                box.set(k, om);
                return;
            }
        }

        // Otherwise it goes before the first entry modified no later than it, keeping newest first
        // and putting it ahead of ties: times [50, 30, 10] plus 30 give [50, 30 new, 30, 10]; plus
        // 5 matches nothing and is appended.
        for (int k = 0; k < box.size(); k++) {
            if (om.getModifiedUtcSeconds() >= box.get(k).getModifiedUtcSeconds()) {
                box.add(k, om);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            box.add(om);
        }
    }

    public static void moveItems(ArrayList<Integer> guids, String sourceAccountUuid, String targetFolderUuid) {
        Intent intent = new Intent(context, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.MOVE_ITEMS);
        intent.putIntegerArrayListExtra("GUIDs", guids);
        intent.putExtra("AccountUUID", sourceAccountUuid);
        intent.putExtra("FolderUUID", targetFolderUuid);
        context.startService(intent);
    }

    public static void updateFlag(ArrayList<Integer> guids, String flagName, boolean newValue) {
        Intent intent = new Intent(context, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.UPDATE_FLAG);
        intent.putExtra("FlagName", flagName);
        intent.putExtra("Flagged", newValue);
        intent.putIntegerArrayListExtra("GUIDs", guids);
        context.startService(intent);

        // Besides the service request, only "seen" and "flagged" are mirrored on the pooled
        // Message objects; other flag names change nothing locally.
        for (int guid : guids) {
            Message m = messages.get(guid);

            if ("seen".equals(flagName)) {
                m.setSeenFlag(newValue);
            } else if ("flagged".equals(flagName)) {
                m.setFlagged(newValue);
            }
        }
    }

    /**
     * isIncrement travels as the Increase extra; nothing local changes.
     */
    public static void setRelevance(ArrayList<Integer> guids, boolean isIncrement) {
        Intent intent = new Intent(context, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.SET_RELEVANCE);
        intent.putExtra("Increase", isIncrement);
        intent.putIntegerArrayListExtra("GUIDs", guids);
        context.startService(intent);
    }

    /**
     * Clears and refills the uuid map from the current list; with duplicate uuids the later list
     * entry wins. Run it after insertSorted or retainOutgoing so getIndex matches the list.
     */
    public static void rebuildIndex(boolean isOutbox) {
        HashMap<String, OutgoingMessage> index = isOutbox ? outboxIndex : draftIndex;
        LinkedList<OutgoingMessage> lst = isOutbox ? outbox : drafts;

        index.clear();
        for (OutgoingMessage om : lst) {
            index.put(om.getUuid(), om);
        }
    }

    /**
     * Keeps only entries whose uuid is in uuids; an empty set empties the list. The index is left
     * as it is.
     */
    public static void retainOutgoing(boolean isOutbox, HashSet<String> uuids) {
        LinkedList<OutgoingMessage> lst = isOutbox ? outbox : drafts;

        if (uuids.isEmpty()) {
            lst.clear();
        } else {
            // Entries to drop are collected first and removed after the loop, because removing
            // from a LinkedList while iterating it throws ConcurrentModificationException.
            ArrayList<OutgoingMessage> toDelete = new ArrayList<OutgoingMessage>();

            for (OutgoingMessage om : lst) {
                if (!uuids.contains(om.getUuid())) {
                    toDelete.add(om);
                }
            }

            lst.removeAll(toDelete);
        }
    }

    /**
     * Looks the uuid up in draftIndex, which only rebuildIndex(false) fills, and returns false
     * with a log line when it is absent.
     */
    public static boolean sendOutboxMessage(String uuid) {
        boolean result = false;

        if (draftIndex.containsKey(uuid)) {
            OutgoingMessage om = draftIndex.get(uuid);
            enqueueSend(om);

            // The intent carries no uuid or GUID; the message itself was only appended to
            // sendQueue.
            Intent intent = new Intent(context, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.SEND_MESSAGE);
            context.startService(intent);
            result = true;
        } else {
            Log.e("MessagePool", "No Outbox msg with uuid: " + uuid);
        }

        return result;
    }

    /**
     * Mutates guids in place. Unknown GUIDs are dropped. Messages of accounts with a hidden
     * primary identity (no archive folder) are removed and reported read-only; all others stay and
     * are archived. Example: [1, 2, 3] with 1 unknown, 2 hidden-account and 3 other leaves [3],
     * shows clearing_ro_items and returns false.
     */
    public static boolean archiveMessages(Activity activity, ArrayList<Integer> guids, String displayedBasis) {
        int messageId = 0;
        ArrayList<Integer> validGuids = new ArrayList<Integer>();
        ArrayList<Integer> invalidGuids = new ArrayList<Integer>();
        ArrayList<Integer> readOnlyGuids = new ArrayList<Integer>();

        for (int id : guids) {
            // Each GUID is sorted into unknown, read-only or archivable.
            if (MessagePool.hasMessage(id)) {
                Message m = MessagePool.getMessage(id);
                if (m.origin != null && m.origin.accountUuid != null && UserProfile.getAccounts().containsKey(m.origin.accountUuid)
                        && !((FolderManager) UserProfile.getAccounts().get(m.origin.accountUuid)).primaryIdentity.isVisible) {
                    // Items of accounts whose primary identity is hidden are read-only
                    readOnlyGuids.add(id);
                } else {
                    validGuids.add(id);
                }
            } else {
                Log.e("MessagePool::archiveMessages", "Invalid message GUID: " + id);
                invalidGuids.add(id);
            }
        }

        // Casting to Object selects List.remove(Object), removing by value; remove(int) would
        // remove by index, so remove(3) would drop the fourth element instead of GUID 3.
        for (int id : invalidGuids) {
            guids.remove((Object) id);
        }

        for (int id : readOnlyGuids) {
            guids.remove((Object) id);
        }

        // With nothing left, the wording depends on the read-only count alone: exactly one gives
        // item_is_ro, anything else gives items_are_ro, even zero when every GUID was unknown.
        if (guids.size() == 0) {
            if (readOnlyGuids.size() == 1) {
                messageId = R.string.item_is_ro;
            } else {
                messageId = R.string.items_are_ro;
            }
        } else if (readOnlyGuids.size() > 0) {
            messageId = R.string.clearing_ro_items;
        }

        if (messageId != 0) {
            AppHelper.showDialogRes(activity, R.string.read_only, messageId);
        }

        // Pinned messages are archived in their own request with the fixed basis "$mid"; the rest
        // use displayedBasis, so up to two requests go out.
        if (guids.size() > 0) {
            ArrayList<Integer> localGuids = new ArrayList<Integer>();
            ArrayList<Integer> serverGuids = new ArrayList<Integer>();

            // Separate the messages pinned for offline use
            for (int id : guids) {
                Message m = MessagePool.getMessage(id);
                if (m != null) {
                    if (m.isPinnedForOffline()){
                        localGuids.add(id);
                    } else {
                        serverGuids.add(id);
                    }
                }
            }

            if (localGuids.size() > 0) {
                Intent intent = new Intent(context, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.ARCHIVE_MESSAGES);
                intent.putExtra("GUIDs", localGuids);
                intent.putExtra("DisplayedBasis", "$mid");
                context.startService(intent);
            }

            if (serverGuids.size() > 0) {
                Intent intent = new Intent(context, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.ARCHIVE_MESSAGES);
                intent.putExtra("GUIDs", serverGuids);
                intent.putExtra("DisplayedBasis", displayedBasis);
                context.startService(intent);
            }
        }


        // True only when no read-only notice was shown.
        return messageId == 0;
    }

    /**
     * Same filtering and notices as archiveMessages, but shown as a toast through cx; all
     * remaining GUIDs, pinned or not, go in one request with displayedBasis, started through the
     * stored context.
     */
    public static boolean archiveMessagesQuiet(Context cx, ArrayList<Integer> guids, String displayedBasis) {
        int messageId = 0;
        ArrayList<Integer> validGuids = new ArrayList<Integer>();
        ArrayList<Integer> invalidGuids = new ArrayList<Integer>();
        ArrayList<Integer> readOnlyGuids = new ArrayList<Integer>();

        for (int id : guids) {
            if (MessagePool.hasMessage(id)) {
                Message m = MessagePool.getMessage(id);
                if (m.origin != null && m.origin.accountUuid != null && UserProfile.getAccounts().containsKey(m.origin.accountUuid)
                        && !((FolderManager) UserProfile.getAccounts().get(m.origin.accountUuid)).primaryIdentity.isVisible) {
                    // Items of accounts whose primary identity is hidden are read-only
                    readOnlyGuids.add(id);
                } else {
                    validGuids.add(id);
                }
            } else {
                Log.e("MessagePool::archiveMessages", "Invalid message GUID: " + id);
                invalidGuids.add(id);
            }
        }

        // Same Object cast as in archiveMessages, to remove by value.
        for (int id : invalidGuids) {
            guids.remove((Object) id);
        }

        for (int id : readOnlyGuids) {
            guids.remove((Object) id);
        }

        if (guids.size() == 0) {
            if (readOnlyGuids.size() == 1) {
                messageId = R.string.item_is_ro;
            } else {
                messageId = R.string.items_are_ro;
            }
        } else if (readOnlyGuids.size() > 0) {
            messageId = R.string.clearing_ro_items;
        }

        if (messageId != 0) {
            AppHelper.showToastRes(cx, messageId, true);
        }

        if (guids.size() > 0) {
            Intent intent = new Intent(context, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.ARCHIVE_MESSAGES);
            intent.putExtra("GUIDs", guids);
            intent.putExtra("DisplayedBasis", displayedBasis);
            context.startService(intent);
        }


        return messageId == 0;
    }

    /**
     * An unknown GUID is a no-op.
     */
    public static void removeMessage(int guid) {
        if (messages.containsKey(guid)) {
            messages.remove(guid);
            if (messageIds.contains(guid)) {
                messageIds.remove(guid);
            }
        }
    }

    /**
     * A null uuid, or one never passed to clearFlag, reads as clean.
     */
    public static boolean isDirty(String mailboxUuid){
        boolean isDirty = false;

        if (mailboxUuid != null){
            isDirty = (dirtyFlags.containsKey(mailboxUuid) && dirtyFlags.get(mailboxUuid) == true);
        }

        return isDirty;
    }

    /**
     * Also registers the mailbox, so later updateMessage calls can mark it dirty.
     */
    public static void clearFlag(String mailboxUuid){
        if (mailboxUuid != null){
            dirtyFlags.put(mailboxUuid, false);
        }
    }

    public static boolean hasMessage(int guid){
        return messages.containsKey(guid);
    }

    /**
     * Returns the live map, not a copy; the queue and list getters below do the same, so changes
     * by callers alter the pool.
     */
    public static HashMap<String, OutgoingMessage> getIndex(boolean isOutbox) {
        return isOutbox ? outboxIndex : draftIndex;
    }

    public static LinkedList<OutgoingMessage> getSendQueue(){
        return sendQueue;
    }

    public static void enqueueDelivery(OutgoingMessage om){
        deliveryQueue.add(om);
    }

    public static LinkedList<OutgoingMessage> getDeliveryQueue(){
        return deliveryQueue;
    }

    public static void enqueueRetry(OutgoingMessage om){
        retryQueue.add(om);
    }

    public static LinkedList<OutgoingMessage> getRetryQueue(){
        return retryQueue;
    }

    public static LinkedList<OutgoingMessage> getOutbox() { return outbox; }

    public static LinkedList<OutgoingMessage> getDrafts() { return drafts; }

    /**
     * Swaps in an empty message map, GUID order, send queue and dirty flags; the delivery and
     * retry queues, outbox, drafts, their indexes, pendingBlocks and context keep their contents.
     * A queue fetched earlier through getSendQueue no longer is the pool's send queue.
     */
    public static void reset(){
        MessagePool.messages = new HashMap<Integer, Message>();
        messageIds = new LinkedHashSet<Integer>();
        MessagePool.sendQueue = new LinkedList<OutgoingMessage>();
        MessagePool.dirtyFlags = new Hashtable<String, Boolean>();
    }
}
