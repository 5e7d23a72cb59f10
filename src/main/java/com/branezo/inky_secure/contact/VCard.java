/*
 * Holds one contact card: a full name, a postal address of up to five street lines, and lists of
 * online addresses and phone numbers. loadFromJson fills it from a JSON object whose "vcard"
 * member carries the fields and whose "UUID" member gives the id. Each load replaces the street
 * lines and both lists but keeps earlier scalar values where the JSON has null or missing members.
 * The static helpers convert the two enums to and from labels such as "Work", and addUrl and
 * addPhone append entries that point back to this card.
 */
package com.branezo.inky_secure.contact;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCard  {
    public String uuid;
    public String fullName="";
    public String label;

    // Address
    public String[] street = new String[MAX_STREET_LINES];
    public String city = "";
    public String region = "";
    public String zip = "";
    public String country = "";

    public ArrayList<VCardUrl> urls = new ArrayList<VCardUrl>();
    public ArrayList<VCardPhone> phones = new ArrayList<VCardPhone>();

    public int sortOrder;
    /**
     * Set only at the end of a successful loadFromJson; it stays false if "vcard" is absent or
     * parsing throws.
     */
    public boolean loaded;

    private static final int MAX_STREET_LINES = 5;
    private static Context appContext;

    public VCard(int sortOrder, String label) {
        this.sortOrder = sortOrder;
        this.label = label;
    }

    /**
     * The match is exact and case-sensitive, so null or "work" gives OTHER; labels from toLabel
     * round-trip, for example OTHER gives "Other", which parses back to OTHER.
     */
    public static AddressType parseAddressType(String type) {
        if ("Pref".equals(type)) return AddressType.PREF;
        if ("Work".equals(type)) return AddressType.WORK;
        if ("Home".equals(type)) return AddressType.HOME;
        return AddressType.OTHER;
    }

    public static PhoneType parsePhoneType(String type) {
        if ("Work".equals(type)) return PhoneType.WORK;
        if ("Home".equals(type)) return PhoneType.HOME;
        // The upper-case "FAX" matches what toPhoneLabel writes.
        if ("FAX".equals(type)) return PhoneType.FAX;
        if ("Pager".equals(type)) return PhoneType.PAGER;
        if ("Mobile".equals(type)) return PhoneType.MOBILE;
        return PhoneType.OTHER;
    }

    /**
     * Inverse of parseAddressType; a null type throws, because a switch on a null enum does.
     */
    public static String toLabel(AddressType type) {
        switch(type) {
            case PREF: return "Pref";
            case WORK: return "Work";
            case HOME: return "Home";
            default: return "Other";
        }
    }

    public static String toPhoneLabel(PhoneType type) {
        switch(type) {
            case WORK: return "Work";
            case HOME: return "Home";
            case FAX: return "FAX";
            case PAGER: return "Pager";
            case MOBILE: return "Mobile";
            default: return "Other";
        }
    }

    public static void setAppContext(Context appContext) {
        VCard.appContext = appContext;
    }

    public VCardUrl addUrl(AddressType type, String address) {
        final VCardUrl e = new VCardUrl(this);
        e.type=type;
        e.address=address;
        this.urls.add(e);
        return e;
    }

    /**
     * A linear search by exact address that returns the first match, so duplicates after it are
     * never returned, or null if nothing matches.
     */
    public VCardUrl findUrl(String url) {
        for(VCardUrl e : this.urls) {
            if (e.address.equals(url)) {
                return e;
            }
        }
        return null;
    }
    public VCardPhone addPhone(PhoneType type, String number) {
        final VCardPhone e = new VCardPhone(this);
        e.type=type;
        e.number=number;
        this.phones.add(e);
        return e;
    }

    public void loadFromJson(JSONObject json) throws JSONException {
        JSONObject vcard = json.optJSONObject("vcard");
    	// Without a "vcard" member nothing changes, including uuid and loaded.
    	if(vcard == null) return;
        // A fresh array so street lines from an earlier load do not linger. For example, 2 JSON
        // lines leave slots 2 to 4 null, and 7 lines keep only the first 5.
        this.street = new String[MAX_STREET_LINES];

        this.urls.clear();
        this.phones.clear();

        // The UUID comes from the outer object, not from "vcard"; if it is missing, a
        // JSONException is thrown after the lists have already been cleared.
        this.uuid = json.getString("UUID");
        // A null or missing member keeps the previous value, which starts as "".
        if(!vcard.isNull("full_name")) {
            this.fullName = vcard.getString("full_name");
        }
        if(!vcard.isNull("street")) {
            final JSONArray street = vcard.getJSONArray("street");
            for(int j=0; j<MAX_STREET_LINES && j<street.length(); j++) {
                this.street[j] = street.getString(j);
            }
        }
        if(!vcard.isNull("city")) {
            this.city = vcard.getString("city");
        }
        if(!vcard.isNull("region")) {
            this.region = vcard.getString("region");
        }
        if(!vcard.isNull("zip")) {
            this.zip = vcard.getString("zip");
        }
        if(!vcard.isNull("country")) {
            this.country = vcard.getString("country");
        }

        if(!vcard.isNull("online")) {
            final JSONArray online = vcard.getJSONArray("online");
            for(int j=0; j<online.length(); j++) {
                final JSONObject pref = online.getJSONObject(j);

                final VCardUrl online_url = new VCardUrl(this);
                // A missing "type" or "address" throws JSONException, leaving the lists partly
                // filled and loaded false.
                online_url.type = parseAddressType(pref.getString("type"));
                online_url.address = pref.getString("address");
                this.urls.add(online_url);
            }
        }

        if(!vcard.isNull("phone")) {
            final JSONArray phone = vcard.getJSONArray("phone");
            for(int j=0; j<phone.length(); j++) {
                final JSONObject pref = phone.getJSONObject(j);

                final VCardPhone vcard_phone = new VCardPhone(this);
                vcard_phone.type = parsePhoneType(pref.getString("type"));
                vcard_phone.number = pref.getString("number");
                this.phones.add(vcard_phone);
            }
        }
        this.loaded = true;
    }

}
