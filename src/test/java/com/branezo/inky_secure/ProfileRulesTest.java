/*
 * Checks how UserProfile turns the settings reply into objects, without starting any page.
 * updateAccount fills a FolderManager in the static account map, and a second call updates that
 * same object in place. updateMailboxes merges a mailbox array into an existing map by UUID,
 * removing entries the reply no longer has and leaving out the photos entry. A reflective scan of
 * Constants then requires every request-like int code to be unique and between 1 and 65535.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Rules the start and settings jobs rest on: the Settings reply read into accounts and mailboxes, and request codes that must not meet. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void settingsAccountLandsInTheFieldsItsReadersUse() throws Exception {
        UserProfile profile = new UserProfile(RuntimeEnvironment.getApplication());
        // The keys are unquoted, which org.json's lenient parser accepts.
        JSONObject smime = new JSONObject("{enabled:true, sign_by_default:true, encrypt_by_default:false}");
        JSONObject account = new JSONObject()
                .put("UUID", "acct-9").put("sort_index", 3).put("email_address", "kim@example.org")
                .put("icon_id", "misc-all-messages").put("color_name", "blue").put("include_in_unified", true)
                .put("sent_processing", new JSONObject("{friendly_name_stats:[{text:'K.', count:2}, {text:'Kim Lo', count:9}]}"))
                .put("incoming", new JSONObject("{user:'kim', port:993, server:'imap.example.org', disabled:true, deferred:false,"
                        + " archive_folder:'Archive'}"))
                .put("outgoing", new JSONObject("{user:'kim', port:587, server:'smtp.example.org', disabled:false, deferred:true,"
                        + " name:'Kim Lo', signature:{predefined:[{html:'<b>Kim</b>'}, {html:'other'}]},"
                        + " aliases:[{friendlyName:'Kim', address:'k@example.org', signature:''}]}").put("smime", smime));
        profile.updateAccount(account);

        FolderManager a = UserProfile.getAccounts().get("acct-9");
        assertEquals("acct-9", a.accountName);
        assertEquals("kim@example.org", a.label);
        assertEquals(3, a.sortPriority);
        // friendly_name_stats is ordered by count, highest first: 9 before 2 puts the second entry
        // first.
        assertEquals(Arrays.asList("Kim Lo", "K."), a.folderNames);          // most used name first
        // The colour name goes through a palette to a packed ARGB int in sortOrder, so blue must
        // equal the int parsed from #1E88E5.
        assertEquals(Color.parseColor("#1E88E5"), a.sortOrder);               // palette-inky.xml blue
        assertEquals(UserProfile.getIconResource("misc-all-messages"), a.totalCount);
        // The unknown icon id must give a different resource number, which shows the lookup
        // depends on the id.
        assertNotEquals(UserProfile.getIconResource("no-such-icon"), a.totalCount);
        assertTrue(a.visible);
        // incoming server: read by ManualSettingsListener / InboundToggleListener / AccountSettingsFragment
        assertEquals("kim", a.primaryIdentity.hostName);
        // The incoming block lands as follows: user in hostName, the port as the string 993 in
        // userName, and the server in token.
        assertEquals("993", a.primaryIdentity.userName);
        assertEquals("imap.example.org", a.primaryIdentity.token);
        // disabled is read into isLocked and deferred into isDefault, here true and false;
        // archive_folder being present sets isVisible.
        assertTrue(a.primaryIdentity.isLocked);
        assertFalse(a.primaryIdentity.isDefault);
        assertTrue("archive folder -> archiving offered", a.primaryIdentity.isVisible);
        // outgoing identity: read by the Composer and the account settings page
        assertEquals("smtp.example.org", a.secondaryIdentity.token);
        // The outgoing block has deferred true, so isDefault is set on this identity.
        assertTrue(a.secondaryIdentity.isDefault);
        assertEquals("Kim Lo", a.secondaryIdentity.name);
        // Only the first predefined signature is taken.
        assertEquals("<b>Kim</b>", a.secondaryIdentity.signature);
        assertEquals(1, a.secondaryIdentity.aliases.size());
        // An smime block with enabled true sets hasKeys along with the two default flags copied
        // from it.
        assertTrue(a.secondaryIdentity.hasKeys);
        assertTrue(a.secondaryIdentity.signByDefault);
        assertFalse(a.secondaryIdentity.encryptByDefault);

        // The second call uses a colour name missing from the palette and drops the smime block,
        // testing both fallbacks on the same object.
        account.put("color_name", "mauve").getJSONObject("outgoing").remove("smime");
        profile.updateAccount(account);
        assertSame("an update keeps the account object", a, UserProfile.getAccounts().get("acct-9"));
        assertEquals(Color.parseColor("#9E9E9E"), a.sortOrder);               // unknown colour -> default
        // With no smime block, the earlier signByDefault value stays as it was instead of being
        // reset.
        assertTrue("no smime block keeps the flags", a.secondaryIdentity.signByDefault);
    }

    @Test
    public void settingsMailboxesMergeByUuid() throws Exception {
        // Constructed on the application before the static merge is called; the instance is not
        // kept.
        new UserProfile(RuntimeEnvironment.getApplication());
        LinkedHashMap<String, Mailbox> target = new LinkedHashMap<>();
        Mailbox kept = new Mailbox("mb-1");
        target.put("mb-1", kept);
        // This entry is absent from the reply, so the merge must remove it.
        target.put("gone", new Mailbox("gone"));
        JSONArray mailboxes = new JSONArray()
                .put(new JSONObject("{UUID:'photos', label:'Photos', icon_id:'x', color_name:'', search_tokens:[], basis:'$mid',"
                        + " criterion:'time', presentation:'list'}"))
                .put(new JSONObject("{UUID:'mb-1', enabled:true, icon_id:'misc-all-messages', color_name:'', sort_index:0,"
                        + " search_tokens:[{expression:'is:unread'}, {expression:'is:unread', ui_label:'again'}, {expression:'#work', ui_label:'Work'}],"
                        + " basis:'$conversation', criterion:'time', presentation:'list', limit:50, notify:true}"))
                .put(new JSONObject("{UUID:'mb-2', label:'Subscriptions', icon_id:'misc-all-messages', color_name:'green',"
                        + " search_tokens:[], basis:'$sender', criterion:'time', presentation:'list', source_UUID:'catalog-x'}"));
        UserProfile.updateMailboxes(mailboxes, target);

        // LinkedHashMap keeps insertion order, so the keys must be exactly mb-1 then mb-2: photos
        // never enters and gone is removed.
        assertEquals(Arrays.asList("mb-1", "mb-2"), Arrays.asList(target.keySet().toArray()));   // photos skipped, stale removed
        // The existing Mailbox for mb-1 is updated, not replaced.
        assertSame(kept, target.get("mb-1"));
        {
            Mailbox m = target.get("mb-1");
            assertTrue(m.enabled);
            assertTrue(m.notify);
            assertEquals(50, m.limit);
            assertEquals(10, m.sortIndex);                                   // server indexes follow drafts/outbox (0)
            // With no label in the reply, viewLabel comes from a formatted string resource with
            // argument 1.
            assertEquals(RuntimeEnvironment.getApplication().getString(2131362799, 1), m.viewLabel);
            // An empty color_name becomes default.
            assertEquals("default", m.colorName);
            assertEquals(2, m.searchTokens.size());                          // duplicate expression dropped
            // The first token has no ui_label, so it gets the formatted resource text; the dropped
            // duplicate's label, again, is lost.
            assertEquals(RuntimeEnvironment.getApplication().getString(2131362800, 1), m.searchTokens.get(0).uiLabel);
            assertEquals("Work", m.searchTokens.get(1).uiLabel);
        }
        Mailbox s = target.get("mb-2");
        // A source_UUID sets sourceName to subscription and is kept in sourceUuid.
        assertEquals("subscription", s.sourceName);
        assertEquals("catalog-x", s.sourceUuid);
        assertEquals(Color.parseColor("#43A047"), s.position);
        // The colour is held as an int, yet toJson must write back the name green, so a round trip
        // keeps the core's name.
        assertEquals("saved back under the name the core sent", "green", s.toJson().getString("color_name"));
        // mb-2 sent no sort_index and still gets 10.
        assertEquals(10, s.sortIndex);
    }

    /** Dialog and page results are told apart by request code alone, so no two codes may meet. */
    @Test
    public void requestCodesAreDistinct() throws Exception {
        // Maps each code to the field holding it; put returns the earlier name when two codes
        // meet.
        Map<Integer, String> seen = new HashMap<>();
        for (Field f : Constants.class.getFields()) {
            String n = f.getName();
            // Only static int fields pass, which getInt(null) needs.
            if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
            // Names that count: ending in Request, starting with REQUEST_ but not REQUEST_CODE_,
            // starting with AEA_, or exactly DIALOG_REQUEST. Since && binds tighter than ||, the
            // REQUEST_CODE_ exclusion applies only to the REQUEST_ test, so for example
            // REQUEST_CODE_XRequest still counts through its suffix.
            if (!(n.endsWith("Request") || n.startsWith("REQUEST_") && !n.startsWith("REQUEST_CODE_") || n.startsWith("AEA_") || n.equals("DIALOG_REQUEST"))) continue;
            int code = f.getInt(null);
            assertTrue(n + " fits in 16 bits", code > 0 && code <= 0xffff);
            String other = seen.put(code, n);
            // Comparing with null gives a message naming both fields and the shared code.
            assertEquals(n + " and " + other + " share " + code, null, other);
        }
        // Guards the name filter: if it matched only a few fields, the uniqueness check would
        // prove little.
        assertTrue(seen.size() > 30);
        // The startup code is not among the Constants fields, so it is read by reflection.
        int startup = ReflectionHelpers.getStaticField(LoadingPage.class, "startupRequestCode");
        // Fails only when the startup code equals the code of DIALOG_REQUEST; a match with any
        // other Constants code is not checked here.
        assertFalse("LoadingPage's timeout dialog result would be taken for its startup result", seen.containsKey(startup)
                && seen.get(startup).equals("DIALOG_REQUEST"));
    }
}
