/*
 * Tests contact data without any page: VCard loading from the core's JSON, VCard2 building the
 * vCard text for the device-contacts import, and ContactPool merging a contact added twice under
 * one id. The Robolectric config starts a plain Application, so none of the app's own start-up
 * runs.
 */
package com.branezo.inky_secure.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VCardTest {

    @Test
    public void loadsTheCoresContactAndResetsListsOnReload() throws Exception {
        VCard card = new VCard(0, "Work");
        // Type names are matched by case: "Work" gives WORK but "work" gives OTHER, and "FAX"
        // gives FAX but "Fax" gives OTHER. All six street entries are given, and street[4] reads
        // "5".
        card.loadFromJson(new JSONObject("{\"UUID\":\"c1\",\"vcard\":{\"full_name\":\"Ann Lee\",\"city\":\"Oslo\","
                + "\"street\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"],"
                + "\"online\":[{\"type\":\"Work\",\"address\":\"ann@example.com\"},{\"type\":\"work\",\"address\":\"a@b.c\"}],"
                + "\"phone\":[{\"type\":\"FAX\",\"number\":\"12\"},{\"type\":\"Fax\",\"number\":\"34\"}]}}"));
        assertTrue(card.loaded);
        assertEquals("c1", card.uuid);
        assertEquals("5", card.street[4]);
        assertEquals(AddressType.WORK, card.findUrl("ann@example.com").type);
        assertEquals(AddressType.OTHER, card.findUrl("a@b.c").type);
        assertEquals(PhoneType.FAX, card.phones.get(0).type);
        assertEquals(PhoneType.OTHER, card.phones.get(1).type);
        // An unknown type name is kept as its text through parseAddressType and back out through
        // toLabel.
        assertEquals("Pref", VCard.toLabel(VCard.parseAddressType("Pref")));

        // A reload empties the online, phone and street lists even when the new JSON leaves them
        // out, while city and full name, absent here, keep their earlier values.
        card.loadFromJson(new JSONObject("{\"UUID\":\"c1\",\"vcard\":{\"online\":[]}}"));
        assertEquals(0, card.urls.size());
        assertEquals(0, card.phones.size());
        assertNull(card.street[0]);
        assertEquals("Oslo", card.city);
        assertEquals("Ann Lee", card.fullName);
    }

    /** The vCard text the device-contacts import sends: rows merged per contact, commas escaped, no card without an email. */
    @Test
    public void importCardMergesRowsAndNeedsAnEmail() {
        VCard2 v = new VCard2();
        v.setFirstName("Ann");
        // The later first name replaces the earlier one, giving N:Lee;Anna in the card.
        v.setFirstName("Anna");
        v.setLastName("Lee");
        v.setOrganization("Lee, Lee & Co");
        v.addPhone("+1 (555) 010-2000", PhoneType2.fromValue(2));
        // Same digits as the first phone: the expected text has a single TEL line, carrying the
        // first number's formatting.
        v.addPhone("15550102000", PhoneType2.fromValue(3));
        v.addEmail("ann@example.org", AddressType2.fromValue(2));
        // The same address again, with a null type, adds no second EMAIL line; the card keeps
        // TYPE=WORK.
        v.addEmail("ann@example.org", null);
        // The newline becomes a space in the ADR line: "1 Main St Apt 2".
        v.setStreet("1 Main St\nApt 2");
        assertTrue(v.hasContent());
        String card = v.toVCard();
        // The comma in ORG is escaped with a backslash, and the card ends with ORG, then TEL,
        // EMAIL and ADR.
        assertTrue(card, card.startsWith("BEGIN:VCARD\nVERSION:3.0\nN:Lee;Anna;;;\n") && card.endsWith("\nORG:Lee\\, Lee & Co\n"
                + "TEL;TYPE=WORK:+1 (555) 010-2000\nEMAIL;TYPE=WORK:ann@example.org\nADR;TYPE=PREF:;;1 Main St Apt 2;;;;\nEND:VCARD\n"));
        VCard2 noEmail = new VCard2();
        noEmail.setOrganization("Acme");
        // An organisation alone is not content: without an email, hasContent is false.
        assertFalse(noEmail.hasContent());
    }

    /** A device contact's phone row without a number, after one with a number, is left out; the import goes on. */
    @Test
    public void importCardSkipsAPhoneRowWithoutNumber() {
        VCard2 v = new VCard2();
        v.addPhone("555 0100", PhoneType2.fromValue(2));
        // The number-less row comes after a row with a number; it is left out and the email still
        // follows.
        v.addPhone(null, PhoneType2.fromValue(2));
        v.addEmail("ann@example.org", AddressType2.fromValue(2));
        assertTrue(v.toVCard(), v.toVCard().contains("\nTEL;TYPE=CELL:555 0100\nEMAIL;TYPE=WORK:ann@example.org\n"));
    }

    /** A header refresh (ContactViewInfo) keeps a contact whose details are loaded, renaming it only. */
    @Test
    public void poolKeepsLoadedDetailsOnHeaderRefresh() {
        // Contact 3 counts as loaded and has a URL, so the header-only VCard added next for id 3
        // only renames it.
        VCard loaded = new VCard(3, "Jordan");
        loaded.loaded = true;
        loaded.addUrl(AddressType.HOME, "jordan@example.net");
        ContactPool.addContact(loaded);
        ContactPool.addContact(new VCard(3, "Jordan Kim"));
        assertSame(loaded, ContactPool.getContact(3));
        assertEquals("Jordan Kim", loaded.label);
        // Contact 4 is not loaded; after the second add, the pool shows the newer label.
        ContactPool.addContact(new VCard(4, "Sam"));
        ContactPool.addContact(new VCard(4, "Sam Lee"));
        assertEquals("Sam Lee", ContactPool.getContact(4).label);
        // The URL of the kept contact is still found, so its details survived the refresh.
        assertEquals(3, ContactPool.findCidByDetail("jordan@example.net"));
    }
}
