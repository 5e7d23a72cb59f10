/*
 * Merges one device contact's fields from repeated partial reads and writes them out as vCard 3.0
 * text. Every setter goes through mergeValue, which keeps the stored value unless it is null or
 * empty or the new value contains it. Required fields default to "" and optional ones (nickname,
 * title, organization) stay null. Phones and emails are deduplicated as they are added. The import
 * calls hasContent before toVCard, and hasContent may fill lastName from the organization or the
 * first email.
 */
package com.branezo.inky_secure.contact;

import java.util.ArrayList;

public class VCard2 {
    private String firstName = "";
    private String middleName = "";
    private String lastName="";
    /**
     * Null means absent; toVCard writes NICKNAME, TITLE and ORG lines only when these are
     * non-null.
     */
    private String nickname;
    private String title;
    private String organization;
    private String street="";
    private String city="";
    private String state="";
    private String zip="";
    private String country="";
    private ArrayList<PhoneEntry> phones = new ArrayList<PhoneEntry>();
    private ArrayList<VCardEmail> emails = new ArrayList<VCardEmail>();
    private static final String VCARD_BEGIN = "BEGIN:VCARD\nVERSION:3.0\n";
    private static final String N_PREFIX = "N:";
    private static final String FN_PREFIX = "FN:";
    private static final String NICKNAME_PREFIX = "NICKNAME:";
    private static final String TITLE_PREFIX = "TITLE:";
    private static final String ORG_PREFIX = "ORG:";
    private static final String TEL_PREFIX = "TEL;TYPE=";
    private static final String EMAIL_PREFIX = "EMAIL;TYPE=";
    /**
     * Two empty components come before the street, which matches the vCard ADR order of post box,
     * extended address, street, locality, region, postal code, country.
     */
    private static final String ADR_PREFIX = "ADR;TYPE=PREF:;;";
    private static final String VCARD_END = "END:VCARD\n";


    //Determines which of two strings to return for a particular property
    private String mergeValue(String originalValue, String newValue, boolean isOptional){
        // Examples: "" then "Ann" gives "Ann". "Ann" then "Anne" gives "Anne", because it contains
        // "Ann". "Ann" then "Bob" keeps "Ann". "Ann" then "" keeps "Ann".
        String retVal = originalValue;
        if(originalValue == null && newValue != null)
            retVal = newValue;
        else if(originalValue != null && newValue!= null){
            if(originalValue.isEmpty() && !newValue.isEmpty())
                    retVal = newValue;
            else if(newValue.contains(originalValue) && !newValue.isEmpty())
                    retVal = newValue;
        }
        // A required field never comes back null: null with null gives "". An optional field may
        // stay null.
        return (isOptional || retVal!=null) ? retVal : "";
    }

    public void clearPhones(){
        phones.clear();
    }
    public void setFirstName(String fn){
        // Null becomes "" before merging, so a missing name part never replaces a stored one.
        firstName = mergeValue(firstName, fn==null ? "" : fn, false);
    }
    /**
     * Addresses match only by exact string. On a match, a non-null new type replaces the stored
     * type and a null one keeps it. A new entry is added only for a non-null, non-empty address.
     */
    public void addEmail(String address, AddressType2 type) {
        boolean addressExists = false;
        for (VCardEmail email : emails){
            if (email.value != null && email.value.equals(address)){
                addressExists = true;
                if(email.type == null)
                    email.type = type;
                else if (type != null)
                    email.type = type;
                break;
            }
        }
        if(!addressExists && address != null && !address.isEmpty()){
            emails.add(new VCardEmail(this, address, type));
        }
    }

    /**
     * Numbers are compared after removing "-", spaces, parentheses and "+", so "+1 (555) 123-4567"
     * matches "15551234567" and only the first form is kept. Type updating follows the same rule
     * as addEmail.
     */
    public void addPhone(String number, PhoneType2 type) {
        if (number == null)
            return;
        boolean phoneExists = false;
        for (PhoneEntry phone : phones){
            String fNumber = phone.number.replace("-", "");
                    fNumber = fNumber.replace(" ", "");
                    fNumber = fNumber.replace("(", "");
                    fNumber = fNumber.replace(")", "");
                    fNumber = fNumber.replace("+", "");
        fNumber = fNumber.trim();
            String fCurNum = number.replace("-","");
                    fCurNum = fCurNum.replace(" ", "");
                    fCurNum = fCurNum.replace("(", "");
                    fCurNum = fCurNum.replace(")", "");
                    fCurNum = fCurNum.replace("+", "");
                    fCurNum = fCurNum.trim();
            if (phone.number != null && fNumber.equals(fCurNum)){
                phoneExists = true;
                if(phone.type == null)
                    phone.type = type;
                else if (type != null)
                    phone.type = type;
                break;
            }
        }
        if(!phoneExists && number != null && !number.isEmpty()){
            phones.add(new PhoneEntry(this, number, type));
        }
    }

    public void clearEmails(){
        emails.clear();
    }
    public void setMiddleName(String mn){
        middleName = mergeValue(middleName, mn == null ? "" : mn, false);
    }
    public void setLastName(String ln){
        lastName = mergeValue(lastName, ln == null ? "" : ln, false);
    }
    /**
     * Returns true only for a card with at least one email address and some name, organization or
     * email to show. With no name, lastName is set to the organization, or else to the first
     * email; this happens even when the card is then rejected for having no email.
     */
    public boolean hasContent() {
        boolean hasContent = false;
        if(firstName != null && !firstName.isEmpty() ||
           middleName != null && !middleName.isEmpty() ||
           lastName != null && !lastName.isEmpty() )
            hasContent = true;
        else if (organization != null && !organization.isEmpty()) {
           lastName = organization;
           hasContent = true;
        }
        else if(emails.size() > 0) {
            lastName = emails.get(0).value;
            hasContent = true;
        }

        // only contacts with at least one email address count
        return emails.isEmpty() ? false : hasContent;
    }

    /**
     * FN joins the three name parts with single spaces, so an empty middle name gives "Ann  Lee"
     * with two spaces. ADR is written even when every postal field is empty. Each phone and email
     * type is written through its toString.
     */
    public String toVCard(){
        String vCard = VCARD_BEGIN + N_PREFIX + lastName + ";" + firstName + ";" + middleName + ";;\n" +
                FN_PREFIX + firstName + " " + middleName + " " + lastName  + "\n" +
                (nickname != null ? NICKNAME_PREFIX + nickname + "\n" : "") +
                (title != null ? TITLE_PREFIX + title + "\n" : "") +
                (organization != null ? ORG_PREFIX + organization + "\n" : "");
        for (PhoneEntry phoneEntry : phones){
            vCard += TEL_PREFIX + phoneEntry.type.toString() + ":" + phoneEntry.number + "\n";
        }
        for (VCardEmail emailEntry : emails){
            vCard += EMAIL_PREFIX + emailEntry.type.toString() + ":" + emailEntry.value + "\n";
        }
        vCard += ADR_PREFIX + street + ";" + city + ";" +state + ";" + zip + ";" + country + "\n";
        vCard += VCARD_END;
        return vCard;
    }

    public void setNickname(String nn){
        nickname = mergeValue(nickname, nn, true);
    }
    /**
     * Labelled multi-line dump of every field, with one line per phone and email.
     */
    public String toDisplayString() {
        String retStr = "FN: " + firstName + ", MN: " + middleName + ", LN: " + lastName +
                "\n" + "NN: " + nickname +
                "\nT: " + title + ", ORG: " + organization + "\n" +
                "ST: " + street + ", CITY: " + city + ", ST: " + state + ", ZIP: " + zip;
        for (PhoneEntry phoneEntry : phones){
            retStr += "\nPh: " + phoneEntry.type.toString() + ", Num: " + phoneEntry.number;
        }
        for (VCardEmail emailEntry : emails){
            retStr += "\nEm: " + emailEntry.type.toString() + ", Addr: " + emailEntry.value;
        }

        retStr += "\n";

        return retStr;
    }
    public void setTitle(String ti){
        // Commas are escaped because a comma separates components in vCard text values. A null
        // title stays null, so no TITLE line is written.
        title = mergeValue(title, ti==null ? null : ti.replace(",","\\,"), true);
    }
    public void setOrganization(String org){
        organization = mergeValue(organization, org == null ? null : org.replace(",","\\,"), true);
    }
    public void setStreet(String street){
        // A null street becomes ""; line breaks become spaces so the value stays on the single ADR
        // line.
        this.street = mergeValue(this.street, (street == null ? "" : street).replace("\n"," ").replace(",","\\,"), false);
    }
    public void setCity(String ci){
        city = mergeValue(city, ci==null ? "" : ci, false);
    }
    public void setState(String st){
        state = mergeValue(state, st==null ? "" : st, false);
    }
    public void setCountry(String co){
        country = mergeValue(country, co==null ? "" : co, false);
    }
    public void setZip(String zip){
        this.zip = mergeValue(this.zip, zip==null ? "" : zip, false);
    }
    /**
     * Exact string comparison, with no normalising as addPhone does for numbers.
     */
    public boolean hasEmail(String address){
        for (VCardEmail email : emails){
            if (email.value.equals(address))
                return true;

        }
        return false;
    }
}
