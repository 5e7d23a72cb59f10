/*
 * Tests CoreView without a running core: every request it sends is read back from the Intents the
 * app started, taken in order from ShadowApplication's started-service queue. The first test
 * builds a View request from search, filter, sort and user text, then checks when nothing is sent.
 * The second accepts a ViewInfo reply matched by request name, fills the guid list and sections,
 * and asks for message info in two batches. It also drops replies to older or stale requests.
 */
package com.branezo.inky_secure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.ServiceRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** CoreView: the View request built from its settings, and the ViewInfo replies it takes or drops. */
@RunWith(RobolectricTestRunner.class)
public class CoreViewTest {
    /**
     * The shadow records each started service Intent in order; sent() drains it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** The next request of this type sent to the service, or null. */
    private Intent sent(ServiceRequest type) {
        // Consumes the queue: Intents of other types before the match are thrown away, and the
        // match itself is removed, so the next call finds a later one.
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService())
            if (i.getSerializableExtra("CoreRequestType") == type) return i;
        return null;
    }

    /**
     * The expression string of each token, in token order.
     */
    private static List<String> expressions(JSONArray tokens) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < tokens.length(); i++) list.add(tokens.getJSONObject(i).getString("expression"));
        return list;
    }

    @Test
    public void viewRequestCarriesTokensFilterSearchWordsAndSort() throws Exception {
        CoreView view = CoreView.forNamespace(CoreView.mailNamespace);
        view.setSearchTokens(new ArrayList<>(Arrays.asList(new ExpressionField("in:acct-1:INBOX"))));
        view.setFilterKey("unread");
        view.setCriterionKey("subject");
        view.setBasisKey("$sender");
        view.setUserSearchText("from:bob \"weekly report\"");
        assertTrue(view.sendViewRequest(false, true, false));

        JSONObject request = new JSONObject(sent(ServiceRequest.REQUEST_VIEW).getStringExtra("JSON"));
        // Order: the set folder token, the filter as "is:unread", then the user text split into
        // "from:bob" and the quoted phrase without its quotes.
        assertEquals(Arrays.asList("in:acct-1:INBOX", "is:unread", "from:bob", "weekly report"), expressions(request.getJSONArray("search_tokens")));
        assertEquals("subject", request.getString("criterion"));
        assertTrue(request.getBoolean("ascending"));
        assertEquals("$sender", request.getString("basis"));
        assertEquals(CoreView.mailNamespace, request.getString("namespace"));

        // Same settings as the last request: false, and no Intent is started.
        assertFalse("nothing changed: nothing sent", view.sendViewRequest(false, false, false));
        view.setFilterKey("no-such-filter");
        // An unknown filter key leaves the last filter in place, so nothing changed and nothing is
        // sent.
        assertFalse("an unknown filter keeps the last one", view.sendViewRequest(false, false, false));
    }

    @Test
    public void viewInfoFillsTheListAndAsksForMissingMessagesAndOldOrStaleRepliesAreDropped() throws Exception {
        CoreView view = CoreView.forNamespace(CoreView.bundleNamespace);
        // Two requests; the first is skipped below, and the second's name is the latest. Names are
        // decimal numbers, so latest minus one names the earlier request.
        view.sendViewRequest(true, true, false);
        view.sendViewRequest(true, true, false);
        sent(ServiceRequest.REQUEST_VIEW);
        String latest = new JSONObject(sent(ServiceRequest.REQUEST_VIEW).getStringExtra("JSON")).getString("name");

        JSONArray guids = new JSONArray(), counts = new JSONArray();
        // Guids 1 to 27, each with a basis count of 1, except guid 2 with 3.
        for (int g = 1; g <= 27; g++) {
            guids.put(g);
            counts.put(g == 2 ? 3 : 1);
        }
        JSONObject reply = new JSONObject().put("namespace", CoreView.bundleNamespace).put("stale", false).put("basis", "$conversation")
                .put("previous", "").put("presentation", "").put("delta", false).put("GUID", guids).put("basis_counts", counts)
                .put("buckets", new JSONArray(Arrays.asList(0, 20, 1, 20, 7, 1)));
        // A reply named after the older request is refused and establishes no view.
        assertFalse("a reply to an older request", view.processViewInfo(new JSONObject(reply.toString()).put("name", Integer.toString(Integer.parseInt(latest) - 1))));
        assertNull(sent(ServiceRequest.VIEW_ESTABLISHED));

        assertTrue(view.processViewInfo(new JSONObject(reply.toString()).put("name", latest)));
        assertEquals(27, view.getTotalCount());
        // Each entry packs the guid into the low 32 bits and its basis count into the high bits: 2
        // | 3 << 32 = 12884901890 for guid 2.
        assertEquals(2L | 3L << 32, view.getGuids()[1]);
        assertEquals(20, view.getSections()[0].endIndex);
        assertEquals(7, view.getSections()[1].endIndex);
        assertEquals(latest, sent(ServiceRequest.VIEW_ESTABLISHED).getStringExtra("Name"));
        // The first batch asks for 25 of the 27 guids without parts.
        Intent first = sent(ServiceRequest.REQUEST_MESSAGE_INFO);
        assertEquals(25, first.getStringExtra("GUIDs").split(",").length);
        assertFalse(first.getBooleanExtra("RequestParts", true));
        // The rest goes out only after the main looper idles: 27 - 25 leaves "26,27", this time
        // with parts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent rest = sent(ServiceRequest.REQUEST_MESSAGE_INFO);
        assertEquals("26,27", rest.getStringExtra("GUIDs"));
        assertTrue(rest.getBooleanExtra("RequestParts", false));

        // A stale reply is refused and makes the view send a new request, named one past latest.
        assertFalse("a stale view", view.processViewInfo(new JSONObject().put("stale", true).put("name", latest)));
        assertEquals("the stale view is asked for again", Integer.toString(Integer.parseInt(latest) + 1),
                new JSONObject(sent(ServiceRequest.REQUEST_VIEW).getStringExtra("JSON")).getString("name"));
    }
}
