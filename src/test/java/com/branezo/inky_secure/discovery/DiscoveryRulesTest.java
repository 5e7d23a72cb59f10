/*
 * Checks two things the discovery pages depend on, without driving any screen. One test writes
 * Provider, DiscoverRequest and a list of DiscoveryAnswer into an Intent, flattens it into a
 * Parcel and reads it back, requiring each set field to come out unchanged. The other hands JSON
 * replies straight to DiscoveryManager.handleResponse and records the DiscoveryEvent each reply
 * broadcasts locally. It covers a reply for a stale session, a failure, a weak but passing result,
 * a certificate question and the re-probe after it. DiscoveryManager's state is static, so each
 * scenario starts with session() to reset it.
 */
package com.branezo.inky_secure.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the discovery pages rest on: their extras after a device's parcel, and how the core's replies move the session. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {
    /**
     * Filled by the receiver in broadcast order; each check removes the head so later checks see
     * only newer events.
     */
    private final List<DiscoveryEvent> events = new ArrayList<>();

    @Test
    public void extrasSurviveTheParcel() {
        Provider google = new Provider("Google", "added", "google", 1), other = new Provider("Other", "added", null, 2);
        google.usesOAuth = true;
        // The number only has to come back unchanged through the parcel.
        google.signInButtonId = 2131755159;
        other.noPasswordRequired = true;
        DiscoverRequest request = new DiscoverRequest();
        request.emailAddress = "sam@x.example";
        request.secureRequired = true;
        request.userIncomingSettings = new UserServerSettings();
        // The port is a string, so a list such as "993, 143" must survive as is.
        request.userIncomingSettings.port = "993, 143";
        ArrayList<DiscoveryAnswer> answers = new ArrayList<>(Arrays.asList(new DiscoveryAnswer("q1", true), new DiscoveryAnswer("q2", false)));

        // startActivity / startService on a device hand the extras over through a Parcel
        Parcel p = Parcel.obtain();
        new Intent().putExtra("P", google).putExtra("A", other).putExtra("R", request).putExtra("Answers", answers).writeToParcel(p, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of what was
        // just written.
        p.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(p);
        // Needed so the app's Parcelable classes can be found when the extras are unmarshalled.
        back.setExtrasClassLoader(getClass().getClassLoader());
        Provider g = back.getParcelableExtra("P"), o = back.getParcelableExtra("A");
        // Fields not set on google, such as noPasswordRequired, must come back false.
        assertEquals(Arrays.asList("google", "google", true, 2131755159, false), Arrays.asList(g.identifier, g.analyticsName, g.usesOAuth, g.signInButtonId, g.noPasswordRequired));
        assertEquals(Arrays.asList("Other", true, false), Arrays.asList(o.analyticsName, o.noPasswordRequired, o.isEws));
        DiscoverRequest r = back.getParcelableExtra("R");
        assertEquals(Arrays.asList("sam@x.example", true, "993, 143"), Arrays.asList(r.emailAddress, r.secureRequired, r.userIncomingSettings.port));
        ArrayList<DiscoveryAnswer> a = back.getParcelableArrayListExtra("Answers");
        assertEquals(Arrays.asList("q1", true, "q2", false), Arrays.asList(a.get(0).key, a.get(0).answer, a.get(1).key, a.get(1).answer));
    }

    /**
     * Fields are name, value pairs: reply("s1", "RESULT", "incoming_result", x) builds
     * {"UUID":"s1","state":"RESULT","incoming_result":x}. An odd count of fields throws on the
     * missing value.
     */
    private void reply(String session, String state, Object... fields) throws Exception {
        JSONObject j = new JSONObject().put("UUID", session).put("state", state);
        for (int i = 0; i < fields.length; i += 2) j.put((String) fields[i], fields[i + 1]);
        DiscoveryManager.handleResponse(j.toString());
        shadowOf(Looper.getMainLooper()).idle();   // the local broadcast
    }

    private static JSONObject result(String result, String summary) throws Exception {
        return new JSONObject().put("result", result).put("summary_message", summary);
    }

    /**
     * Clears the static state a previous scenario left, then sets the id that replies must carry
     * to be handled.
     */
    private static void session(String uuid) {
        DiscoveryManager.reset();
        DiscoveryManager.uuid = uuid;
    }

    @Test
    public void repliesMoveTheSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver below listens on this same application context's local broadcast manager,
        // so it sees what the manager sends.
        DiscoveryManager.setContext(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add((DiscoveryEvent) i.getSerializableExtra("Result"));
            }
        }, new IntentFilter("com.branezo.inky_secure.DISCOVERY_RESULT"));
        JSONObject account = new JSONObject().put("incoming", new JSONObject().put("server", "imap.x.example").put("port", 993));
        JSONObject good = result("GOOD", "ok");

        session("s1");
        // The session is s1, so this s0 reply must produce no event.
        reply("s0", "RESULT", "incoming_result", good, "outgoing_result", good);
        assertEquals("a reply for another session is dropped", Arrays.asList(), events);
        // A FAIL on incoming is a failure even with a GOOD outgoing result; the summary becomes
        // failureMessage and the account's server is not stored.
        reply("s1", "RESULT", "incoming_result", result("FAIL", "Password refused"), "outgoing_result", good, "account", account);
        assertEquals(Arrays.asList(DiscoveryEvent.DISCOVERY_FAILURE, "Password refused", null),
                Arrays.asList(events.remove(0), DiscoveryManager.failureMessage, DiscoveryManager.incomingSettings.server));

        session("s2");
        // POOR still counts as success, and the account's port 993 lands in incomingSettings.
        reply("s2", "RESULT", "incoming_result", result("POOR", "slow"), "outgoing_result", good, "account", account);
        assertEquals(Arrays.asList(DiscoveryEvent.DISCOVERY_SUCCESS, 993), Arrays.asList(events.remove(0), DiscoveryManager.incomingSettings.port));

        session("s3");
        JSONObject question = new JSONObject().put("key", "q1").put("question_type", "ALLOWCERTIFICATE").put("provider", "x.example")
                .put("server", "imap.x.example").put("protocol", "IMAP").put("port", 993).put("aliases", new JSONArray())
                .put("server_matches_cert", true).put("validation_error", "self-signed").put("validation_flags", new JSONObject())
                .put("certificate", new JSONObject().put("fingerprint", "ab").put("version", 3).put("common_name", "imap.x.example")
                        .put("issuer_text", "CN=x").put("subject_text", "CN=x").put("not_before", 0).put("not_after", 1));
        // An ALLOWCERTIFICATE question in UNTRUSTED mode yields a QUESTIONS event and a TRUST_CERT
        // state for the first account, and trusted stays false.
        reply("s3", "QUESTIONS", "mode", "UNTRUSTED", "questions", new JSONArray().put(question));
        assertEquals(Arrays.asList(DiscoveryEvent.QUESTIONS, TrustLevel.TRUST_CERT), Arrays.asList(events.remove(0), DiscoveryManager.accountStateList.get(0).trust));
        assertFalse(DiscoveryManager.trusted);
        // A REPROBE naming the question's key, with good results, ends as a success.
        reply("s3", "REPROBE", "key", "q1", "incoming_result", good, "outgoing_result", good);
        assertEquals("the re-probe after trusting the certificate", DiscoveryEvent.DISCOVERY_SUCCESS, events.remove(0));
    }
}
