/*
 * Holds an outgoing mail message (recipients, extra headers, body, attachments, sender and send
 * flags) and converts it to and from the Core's JSON form and an Android Parcel. loadFromJson
 * fills the remaining fields only after the uuid and account id pass validation, and toJson builds
 * the object sent back, with every address list present even when empty. The Parcel constructor
 * and writeToParcel must read and write fields in exactly the same order. Recipient, header and
 * attachment lists stay null until something is added to them.
 */
package com.branezo.inky_secure.composer;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.msg.Attachment;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outgoing message record that mostly mirrors the Core's internal representation (Json).
 */
public class OutgoingMessage implements Parcelable {
    public boolean isHtml;
    public boolean isPlain;
    public MessageType type;
    public String accountUid;
    public int alias;
    public boolean isDirty;
    public String subject;
    public String signatureDivId;
    public SenderInfo sender = new SenderInfo();
    public boolean bounced;
    public String bounceMessage;
    public String bounceDescription;
    public boolean isLocked;
    public boolean encrypt;
    public boolean sign;

    /**
     * A random UUID from the default constructor, replaced by setUuid, by loadFromJson or by the
     * parcel.
     */
    private String uuid;
    /**
     * Set only by loadFromJson and the parcel; toJson never writes either timestamp.
     */
    private int createdUtcSeconds;
    private int modifiedUtcSeconds;
    private String bodyText;
    private String initialBody;
    private String bodyHtml;
    private ArrayList<String> toList;
    private ArrayList<String> ccList;
    private ArrayList<String> bccList;
    private ArrayList<String> replyAllCcList;
    /**
     * Each entry is a two-element [name, value] list when built by addOtherHeader.
     */
    private ArrayList<ArrayList<String>> otherHeaders;
    private ArrayList<Attachment> attachments;

    /**
     * type starts as NEW; the uuid assignment at the end replaces the earlier null, so each new
     * message gets a fresh random id.
     */
    public OutgoingMessage() {
        type = MessageType.NEW;
        accountUid = null;
        alias = 0;
        subject = null;
        signatureDivId = null;
        uuid = null;
        bodyText = null;
        initialBody = null;
        bodyHtml = null;
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one method without the
     * other misreads every later field.
     */
    OutgoingMessage(Parcel in) {
        isHtml = in.readByte() != 0;
        isPlain = in.readByte() != 0;
        type = (MessageType)in.readSerializable();
        accountUid = in.readString();
        alias = in.readInt();
        subject = in.readString();
        signatureDivId = in.readString();
        bounced = in.readByte() != 0;
        bounceMessage = in.readString();
        bounceDescription = in.readString();
        uuid = in.readString();
        createdUtcSeconds = in.readInt();
        modifiedUtcSeconds = in.readInt();
        bodyText = in.readString();
        initialBody = in.readString();
        bodyHtml = in.readString();
        Log.e("Body 2", "is: " + (bodyHtml != null ? bodyHtml.length() + " chars" : "null"));
        // Recipients

        ArrayList<String> strings = new ArrayList<>();
        // An empty list read back leaves the field null, so a list that was empty before parceling
        // comes back null rather than empty.
        in.readStringList(strings);
        if (strings.size() > 0) {
            toList = strings;
        }
        strings = new ArrayList<>();

        in.readStringList(strings);
        if (strings.size() > 0) {
            ccList = strings;
        }
        strings = new ArrayList<>();

        in.readStringList(strings);
        if (strings.size() > 0) {
            bccList = strings;
        }
        strings = new ArrayList<>();

        in.readStringList(strings);
        if (strings.size() > 0) {
            replyAllCcList = strings;
        }

        // Other headers

        int nhdr = in.readInt();
        // A count of zero, written when otherHeaders was null or empty, leaves otherHeaders null.
        if (nhdr > 0) {
            otherHeaders = new ArrayList<>();
            for (int i = 0; i < nhdr; ++i) {
                ArrayList<String> hdr = new ArrayList<>();
                in.readStringList(hdr);
                otherHeaders.add(hdr);
            }
        }

        // Same rule as the recipients: no attachments read back means the field stays null.
        ArrayList<Attachment> attachmentList = new ArrayList<>();
        in.readTypedList(attachmentList, Attachment.CREATOR);
        if (attachmentList.size() > 0)
            attachments = attachmentList;

        // Fills the SenderInfo made by the field initializer; isDirty and isLocked are not in the
        // parcel and come back false.
        sender.address = in.readString();
        sender.known = in.readByte() != 0;
        sender.verified = in.readByte() != 0;
        sender.index = in.readInt();

        // Compared with 1 rather than with non-zero; writeToParcel only writes 0 or 1, so both
        // tests agree.
        encrypt = in.readByte() == 1;
        sign = in.readByte() == 1;
    }

    /**
     * Always puts the key, so an absent or empty list becomes []; each non-empty address becomes
     * {"addrSpec": address} and null or empty entries are skipped, e.g. ["a@x", ""] gives
     * [{"addrSpec":"a@x"}].
     */
    private void putAddressList(JSONObject json, String key, ArrayList<String> list)
            throws JSONException {
        JSONArray array = new JSONArray();
        if (list == null || list.isEmpty()) {
            json.put(key, array);
        }
        else {
            for (String address : list) {
                if (address == null || address.isEmpty())
                    continue;

                JSONObject jsonToInfo = new JSONObject();
                jsonToInfo.put("addrSpec", address);
                array.put(jsonToInfo);
            }
            json.put(key, array);
        }
    }

    /**
     * Create a new empty attachment object.
     *
     * @return The Attachment object, so the caller can fill in the details.
     */
    public Attachment newAttachment() {
        // The attachment is already in the list when returned, so loadFromJson can fill it in
        // place.
        Attachment a = new Attachment();
        if (null == attachments) {
            attachments = new ArrayList<>();
        }
        attachments.add(a);
        return a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * INITIAL returns initialBody and FULL returns bodyHtml; any other format returns null, and
     * bodyText is never returned here.
     */
    public String getBody(BodyFormat format) {
        String s = null;
        switch (format) {
            case INITIAL:
                s = initialBody;
                break;
            case FULL:
                s = bodyHtml;
                break;
        }
        return s;
    }

    /**
     * Returns the live list, so a caller's changes alter the message; null if no recipient of that
     * type was ever added.
     */
    public ArrayList<String> getRecipients(RecipientType recipientType) {
        ArrayList<String> r = null;
        switch (recipientType) {
            case TO:
                r = toList;
                break;
            case CC:
                r = ccList;
                break;
            case BCC:
                r = bccList;
                break;
            case REPLY_ALL_CC:
                r = replyAllCcList;
        }
        return r;
    }

    public void addRecipient(RecipientType recipientType, String emailAddress) {
        // Zero-width spaces (U+200B) are stripped before the duplicate check, so a@x followed by
        // U+200B is not added again after a@x; emailAddress must be non-null.
        String addr = emailAddress.replace("\u200B","");
        ArrayList<String> r = null;
        switch (recipientType) {
            case TO:
                if (null == toList) {
                    toList = new ArrayList<>();
                }
                r = toList;
                break;
            case CC:
                if (null == ccList) {
                    ccList = new ArrayList<>();
                }
                r = ccList;
                break;
            case BCC:
                if (null == bccList) {
                    bccList = new ArrayList<>();
                }
                r = bccList;
                break;
            case REPLY_ALL_CC:
                if (null == replyAllCcList) {
                    replyAllCcList = new ArrayList<>();
                }
                r = replyAllCcList;
                break;
        }
        // Duplicates are judged by exact, case-sensitive string equality, so A@x and a@x are both
        // kept.
        if (!r.contains(addr)) {
            r.add(addr);
        }
    }

    /**
     * Unlike addAttachment, stores a new Attachment whose fields are assigned one by one from src,
     * so later reassigning src's fields does not affect it.
     */
    public void copyAttachment(Attachment src) {
        Attachment a = new Attachment();
        if (null == attachments) {
            attachments = new ArrayList<>();
        }
        attachments.add(a);

        a.filePath = src.filePath;
        a.fileName = src.fileName;
        a.localPath = src.localPath;
        a.cloudProvider = src.cloudProvider;
        a.size = src.size;
        a.kind = src.kind;
        a.downloaded = src.downloaded;
        a.mimeSubtype = src.mimeSubtype;
        a.mimeType = src.mimeType;
        a.status = src.status;
        a.sortIndex = src.sortIndex;
        a.adapter = src.adapter;
        a.url = src.url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Each line feed becomes <br> before storing, so "a", line feed, "b" is stored as a<br>b; a
     * null s clears the chosen field.
     */
    public void setBody(String s, BodyFormat format) {
        if (s != null) {
            s = s.replace("\n", "<br>");
        }
        switch (format) {
            case INITIAL:
                initialBody = s;
                break;
            case FULL:
                bodyHtml = s;
                break;
        }
    }

    /**
     * Appends without looking for an existing header of the same name, so repeated names are all
     * kept.
     */
    public void addOtherHeader(String name, String value) {
        if (otherHeaders == null) {
            otherHeaders = new ArrayList<>();
        }
        ArrayList<String> oh = new ArrayList<>();
        oh.add(name);
        oh.add(value);
        otherHeaders.add(oh);
    }

    /**
     * uuid and account_uid overwrite the current values whenever present, even if validation then
     * fails; everything else loads only when both are non-empty and the account is in
     * UserProfile.getAccounts(), and the return value reports that check.
     */
    public boolean loadFromJson(JSONObject json) throws JSONException {
        if (!json.isNull("uuid"))
            uuid = json.getString("uuid");

        if (!json.isNull("account_uid"))
            accountUid = json.getString("account_uid");

        boolean success = false;
        if (null != uuid && null != accountUid && !uuid.isEmpty() && !accountUid.isEmpty() && UserProfile.getAccounts().containsKey(accountUid))
            success = true;
        else
            Log.w("OutgoingMessage", "Invalid Client ID from Core");

        if (success) {
            if (!json.isNull("created_utc_seconds"))
                createdUtcSeconds = json.getInt("created_utc_seconds");

            // A missing or zero modified time falls back to the created time, e.g. created 1000
            // with modified 0 stores 1000 for both.
            if (!json.isNull("modified_utc_seconds") && json.getInt("modified_utc_seconds") != 0)
                modifiedUtcSeconds = json.getInt("modified_utc_seconds");
            else
                modifiedUtcSeconds = createdUtcSeconds;

            if (!json.isNull("alias"))
                alias = json.getInt("alias");

            if (!json.isNull("msgtype"))
                type = MessageType.fromValue(json.getString("msgtype"));

            // Addresses go through addRecipient, so they are appended to any recipients already
            // held, stripped of U+200B and deduplicated.
            if (!json.isNull("to_infos")) {
                JSONArray j = json.getJSONArray("to_infos");
                for (int i = 0; i < j.length(); ++i) {
                    JSONObject jsonToInfo = j.getJSONObject(i);
                    addRecipient(RecipientType.TO, AppHelper.formatJsonAddress(jsonToInfo));
                }
            }

            if (!json.isNull("cc_infos")) {
                JSONArray j = json.getJSONArray("cc_infos");
                for (int i = 0; i < j.length(); ++i) {
                    JSONObject jsonCcInfo = j.getJSONObject(i);
                    addRecipient(RecipientType.CC, AppHelper.formatJsonAddress(jsonCcInfo));
                }
            }

            if (!json.isNull("reply_all_cc_infos")) {
                JSONArray j = json.getJSONArray("reply_all_cc_infos");
                for (int i = 0; i < j.length(); ++i) {
                    JSONObject jsonRaCcInfo = j.getJSONObject(i);
                    addRecipient(RecipientType.REPLY_ALL_CC, AppHelper.formatJsonAddress(jsonRaCcInfo));
                }
            }

            if (!json.isNull("bcc_infos")) {
                JSONArray j = json.getJSONArray("bcc_infos");
                for (int i = 0; i < j.length(); ++i) {
                    JSONObject jsonBccInfo = j.getJSONObject(i);
                    addRecipient(RecipientType.BCC, AppHelper.formatJsonAddress(jsonBccInfo));
                }
            }

            // Each header is a JSON array read as [name, value]; extra elements are ignored, and a
            // shorter array makes getString throw JSONException.
            if (!json.isNull("other_headers")) {
                JSONArray j = json.getJSONArray("other_headers");
                for (int i = 0; i < j.length(); ++i) {
                    JSONArray subj = j.getJSONArray(i);
                    String key = subj.getString(0);
                    String value = subj.getString(1);
                    addOtherHeader(key, value);
                }
            }

            if (!json.isNull("subject"))
                subject = json.getString("subject");

            // Stored directly rather than through setBody, so line feeds in body_html are not
            // turned into <br>.
            if (!json.isNull("body_html"))
                bodyHtml = json.getString("body_html");

            if (!json.isNull("attachments")) {
                JSONArray jsonAttachments = json.getJSONArray("attachments");
                for (int i = 0; i < jsonAttachments.length(); ++i) {
                    JSONObject jsa = jsonAttachments.getJSONObject(i);
                    // Each entry is appended after any attachments already held and filled in by
                    // Attachment.loadFromJson.
                    newAttachment().loadFromJson(jsa);
                }
            }

            if (!json.isNull("signature_div_id"))
                signatureDivId = json.getString("signature_div_id");

            if (!json.isNull("bounced"))
                bounced = json.getBoolean("bounced");

            if (!json.isNull("bounce_message"))
                bounceMessage = json.getString("bounce_message");

            if (!json.isNull("bounce_description"))
                bounceDescription = json.getString("bounce_description");
        }

        return success;
    }

    /**
     * account_uid, uuid, subject, initial_body and body_html appear only when non-null, while
     * alias, msgtype, the four address lists, sign and encrypt are always present; timestamps,
     * signature id, bounce fields and bodyText are not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (accountUid != null)
            json.put("account_uid", accountUid);
        json.put("alias", alias);
        json.put("msgtype", type.toString());
        if (uuid != null) {
            json.put("uuid", uuid);
        }
        if (null != subject) {
            json.put("subject", subject);
        }
        if (null != initialBody) {
            json.put("initial_body", initialBody);
        }
        if (null != bodyHtml) {
            json.put("body_html", bodyHtml);
        }
        if (null != attachments) {
            JSONArray array = new JSONArray();
            for (Attachment a : attachments) {
                JSONObject jsonAttachment = new JSONObject();
                // The filename key carries the attachment's localPath, not its fileName.
                jsonAttachment.put("filename", a.localPath);
                jsonAttachment.put("url", a.url);
                jsonAttachment.put("mime_type", a.mimeType);
                jsonAttachment.put("mime_subtype", a.mimeSubtype);
                jsonAttachment.put("cloud_storage_provider", a.cloudProvider);
                array.put(jsonAttachment);
            }
            json.put("attachments", array);
        }

        // Each header is written as a plain JSON array in stored order, the same [name, value]
        // shape loadFromJson reads.
        if (null != otherHeaders) {
            JSONArray jsonOtherHeaders = new JSONArray();
            for (ArrayList<String> h : otherHeaders) {
                JSONArray jsonHeader = new JSONArray();
                for (String s : h) {
                    jsonHeader.put(s);
                }
                jsonOtherHeaders.put(jsonHeader);
            }
            json.put("other_headers", jsonOtherHeaders);
        }

        putAddressList(json, "to_infos", toList);
        putAddressList(json, "cc_infos", ccList);
        putAddressList(json, "bcc_infos", bccList);
        putAddressList(json, "reply_all_cc_infos", replyAllCcList);

        json.put("sign", sign);
        json.put("encrypt", encrypt);

        return json;
    }

    /**
     * Defines the byte order the Parcel constructor reads back; add or move a field in both places
     * together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (isHtml ? 1 : 0));
        parcel.writeByte((byte) (isPlain ? 1 : 0));
        parcel.writeSerializable(type);
        parcel.writeString(accountUid);
        parcel.writeInt(alias);
        parcel.writeString(subject);
        parcel.writeString(signatureDivId);
        parcel.writeByte((byte) (bounced ? 1 : 0));
        parcel.writeString(bounceMessage);
        parcel.writeString(bounceDescription);
        parcel.writeString(uuid);
        parcel.writeInt(createdUtcSeconds);
        parcel.writeInt(modifiedUtcSeconds);
        parcel.writeString(bodyText);
        parcel.writeString(initialBody);
        parcel.writeString(bodyHtml);
        Log.e("Body", "is: " + (bodyHtml != null ? bodyHtml.length() + " chars" : "null"));
        parcel.writeStringList(toList);
        parcel.writeStringList(ccList);
        parcel.writeStringList(bccList);
        parcel.writeStringList(replyAllCcList);
        // The count goes first so the reader knows how many string lists follow; a null
        // otherHeaders counts as zero.
        int nhdr = (otherHeaders == null ? 0 : otherHeaders.size());
        parcel.writeInt(nhdr);
        for (int ii = 0; ii < nhdr; ++ii) {
            parcel.writeStringList(otherHeaders.get(ii));
        }
        parcel.writeTypedList(attachments);
        parcel.writeString(sender.address);
        parcel.writeByte((byte)(sender.known ? 1 : 0));
        parcel.writeByte((byte)(sender.verified ? 1 : 0));
        parcel.writeInt(sender.index);
        parcel.writeByte((byte) (encrypt ? 1 : 0));
        parcel.writeByte((byte) (sign ? 1 : 0));
    }

    public static final Parcelable.Creator<OutgoingMessage> CREATOR
            = new Parcelable.Creator<OutgoingMessage>() {
        public OutgoingMessage createFromParcel(Parcel in) {
            return new OutgoingMessage(in);
        }

        public OutgoingMessage[] newArray(int size) {
            return new OutgoingMessage[size];
        }
    };

    /**
     * Stores the given object itself, so later changes to it show in this message, unlike
     * copyAttachment.
     */
    public void addAttachment(@Nullable Attachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        attachments.add(attachment);
    }

    /**
     * Also clears the other headers; existing lists are emptied rather than set to null, so
     * getRecipients then returns empty lists for them.
     */
    public void clearRecipients() {
        if (toList != null)
            toList.clear();
        if (ccList != null)
            ccList.clear();
        if (bccList != null)
            bccList.clear();
        if (otherHeaders != null)
            otherHeaders.clear();
        if (replyAllCcList != null)
            replyAllCcList.clear();
    }

    public int getModifiedUtcSeconds() {
        return modifiedUtcSeconds;
    }

    /**
     * Returns the live list, or null when no attachment was ever added.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }
}
