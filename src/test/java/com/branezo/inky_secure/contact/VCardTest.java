package com.branezo.inky_secure.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        assertEquals("Pref", VCard.toLabel(VCard.parseAddressType("Pref")));

        card.loadFromJson(new JSONObject("{\"UUID\":\"c1\",\"vcard\":{\"online\":[]}}"));
        assertEquals(0, card.urls.size());
        assertEquals(0, card.phones.size());
        assertNull(card.street[0]);
        assertEquals("Oslo", card.city);
        assertEquals("Ann Lee", card.fullName);
    }
}
