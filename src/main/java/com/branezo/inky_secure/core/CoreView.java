/*
 * Keeps one view configuration per namespace (search tokens, filter, sort criterion, basis,
 * flags), marked dirty whenever a setter changes a value, and sendViewRequest turns it into a JSON
 * request for InkyInterfaceService. Requests are named by a shared counter. processViewInfo drops
 * replies older than the last request, fills the GUID buffer from a full list or applies a diff
 * into the other buffer and swaps, rebuilds sections, and asks the service for messages
 * MessagePool lacks. Option tables, the namespace map, counters and appContext are static and
 * shared, and setContext must run before any request because every intent uses appContext.
 */
package com.branezo.inky_secure.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.calendar.AppointmentGroup;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreView
{
    public static String calendarNamespace = "calendar";
    public static String bundleNamespace = "bl";
    /**
     * refreshView copies its search, sort, filter and flag settings from the view under this
     * namespace.
     */
    public static String mailNamespace = "ml";
    public ArrayList<Facet> facets;
    private String namespace;
    private int viewportStart;
    private int viewportEnd;
    private ArrayList<ExpressionField> searchTokens;
    /**
     * Key of the basis the core reported in its last accepted reply, set through
     * setDisplayedBasisFromBasis; basisKey is the one requested, and the two can differ until a
     * reply arrives.
     */
    private String displayedBasisKey;
    private String criterionKey;
    private String filterKey;
    private String basisKey;
    private String objective;
    private String lens;
    private String viewport;
    private String presentation;
    private String viewName;
    private String previousViewName;
    private boolean ready;
    /**
     * Sent as recent_subsection_window; only refreshView assigns it, to 0.
     */
    private int recentWindow = 0;
    private boolean includeFlagged;
    private boolean flaggedObeysFilters;
    /**
     * Set by each setter only when the new value differs; sendViewRequest sends only while it is
     * set (or when forced) and clears it before building the request.
     */
    private boolean dirty;
    /**
     * True while processViewInfo works on a reply, so a reply arriving meanwhile is logged and
     * discarded; each exit path that got past the guard resets it.
     */
    private boolean processing;
    /**
     * Reply name with viewCounter appended, e.g. name "12" and counter 3 give "123", so repeated
     * replies for one request still get distinct names.
     */
    private String pendingViewName;
    private ItemLayout[] sections;
    private boolean includeSectionHeaders = true;
    private boolean notify = true;
    /**
     * Counter value sent as the name of this view's latest request; processViewInfo ignores
     * replies whose numeric name is lower.
     */
    private int lastRequestedCounter;
    /**
     * Rebuilt from the appointments array on each full calendar reply; delta replies leave it
     * untouched.
     */
    public ArrayList<AppointmentGroup> calendarEvents;
    /**
     * Number of valid entries at the start of activeBuffer, capped at 10000; buildSections sizes
     * the last section from it.
     */
    private int totalCount;
    private boolean fetching = true;
    /**
     * Passed to the core as limit; setLimit marks the view dirty only on change.
     */
    private int limit = 1000;
    private Date lastUpdated;
    private String userSearchText = "";

    /**
     * Each entry packs a message GUID in its low 32 bits and the basis count in the high 32, and
     * the 10000 capacity is why totalCount is capped at 10000. activeBuffer points at one buffer
     * while delta replies are written into the other, then swapped.
     */
    private long[] primaryBuffer = new long[10000];
    private long[] secondaryBuffer = new long[10000];
    private long[] activeBuffer;
    /**
     * Comma-separated GUIDs of missing messages at positions 25 and beyond, sent by the delayed
     * request in processViewInfo; emptied at the start of each accepted reply.
     */
    StringBuilder guidBuffer = new StringBuilder(40000);

    /**
     * One view per namespace, created lazily by forNamespace and never removed; saveState and
     * restoreState walk this map.
     */
    private static HashMap<String, CoreView> viewsByNamespace = new HashMap<>();
    /**
     * Global suffix source for pendingViewName, incremented for each reply whose stale and name
     * fields parse, and saved across restarts.
     */
    private static int viewCounter = 0;
    private static String activeViewName;
    /**
     * Set by setContext; sendViewRequest, processViewInfo and getDisplayedBasisName all build on
     * it.
     */
    static Context appContext;

    /**
     * Option tables keyed by the strings the setters accept; LinkedHashMap iterates in insertion
     * order, which fixes the order of getFilterIds, getCriterionIds and getBasisIds.
     */
    private static LinkedHashMap<String, FilterOption> filterOptions = new LinkedHashMap<>();
    private static LinkedHashMap<String, CriterionOption> criterionOptions = new LinkedHashMap<>();
    private static LinkedHashMap<String, BasisOption> basisOptions = new LinkedHashMap<>();
    /**
     * Shared by all views, so no two views send the same request name; saved and restored under
     * each view's keys.
     */
    private static int requestCounter = 0;

    static {
        // A filter's expression is appended as an extra search token only when non-empty, so
        // "normal" adds none and "notrepliedto-notread" adds its two terms as one token.
        CoreView.filterOptions.put("normal", new FilterOption(0, R.string.normal, true, ""));
        CoreView.filterOptions.put("unread", new FilterOption(1, R.string.undreadMessages, true, "is:unread"));
        CoreView.filterOptions.put("flagged", new FilterOption(2, R.string.flaggedMessages, true, "is:flagged"));
        CoreView.filterOptions.put("attachments", new FilterOption(3, R.string.show_messages_with_attachments, true, "has:attachment"));
        CoreView.filterOptions.put("forwarded", new FilterOption(4, R.string.forwarded_messages, true, "is:forwarded"));
        CoreView.filterOptions.put("repliedto", new FilterOption(5, R.string.replied_to_messages, true, "is:answered"));
        CoreView.filterOptions.put("notrepliedto", new FilterOption(6, R.string.not_replied_to_messages, true, "is:unanswered"));
        CoreView.filterOptions.put("notrepliedto-notread", new FilterOption(7, R.string.not_replied_unread, true, "is:unanswered is:unread"));
        CoreView.filterOptions.put("big", new FilterOption(8, R.string.big_messages, true, "size: >1MB"));

        // The two flags after the token are ascending and enabled2; time is inserted before
        // relevance, so it comes first in getCriterionIds although its list index is 1.
        CoreView.criterionOptions.put("time", new CriterionOption(1, R.string.time, true, "time", false, true));
        CoreView.criterionOptions.put("relevance", new CriterionOption(0, R.string.relevance, true, "relevance", false, true));
        CoreView.criterionOptions.put("subject", new CriterionOption(2, R.string.subject, true, "subject", true, false));
        CoreView.criterionOptions.put("author", new CriterionOption(3, R.string.author, true, "author", true, false));
        CoreView.criterionOptions.put("size", new CriterionOption(4, R.string.size, true, "size", false, false));

        // Keys equal their tokens, so the key found by setDisplayedBasisFromBasis is the very
        // token the core reported.
        CoreView.basisOptions.put("$conversation", new BasisOption(0, R.string.conversation, true, "$conversation"));
        CoreView.basisOptions.put("$mid", new BasisOption(1, R.string.message, true, "$mid"));
        CoreView.basisOptions.put("$sender", new BasisOption(2, R.string.sender, true, "$sender"));
        CoreView.basisOptions.put("$user", new BasisOption(3, R.string.name, false, "$user"));
        CoreView.basisOptions.put("$subject", new BasisOption(4, R.string.subject, false, "$subject"));
        CoreView.basisOptions.put("$day", new BasisOption(5, R.string.day, false, "$day"));
        CoreView.basisOptions.put("$month", new BasisOption(5, R.string.month, false, "$month"));
    }

    @SuppressWarnings("WeakerAccess")
    public CoreView(String namespace) {
        this.searchTokens = new ArrayList<ExpressionField>();
        this.displayedBasisKey = Constants.conversationKey;
        this.criterionKey = Constants.timeKey;
        this.filterKey = "normal";
        this.basisKey = this.displayedBasisKey;
        this.previousViewName = "";
        this.viewName = "";
        this.pendingViewName = "";
        this.presentation = "";
        this.activeBuffer = this.primaryBuffer;
        this.calendarEvents = new ArrayList<>();
        this.facets = new ArrayList<>();
        this.namespace = namespace;
    }

    @SuppressWarnings("SameParameterValue")
    public static CoreView forNamespace(String namespace) {
        CoreView view = null;
        if( null != namespace && !namespace.isEmpty() )
        {
            if (!CoreView.viewsByNamespace.containsKey(namespace)) {
                CoreView.viewsByNamespace.put(namespace, new CoreView(namespace));
            }

            view = CoreView.viewsByNamespace.get(namespace);
        }
        return view;
    }

    public static void setContext(Context context) {
        CoreView.appContext = context;
    }

    /**
     * Writes the global counter and active name, then each existing view's fields under keys
     * prefixed with its namespace.
     */
    public static void saveState(Bundle out) {
        out.putInt("CoreViewViewCounter", CoreView.viewCounter);
        out.putString("CoreViewActiveView", CoreView.activeViewName);

        for (CoreView view : viewsByNamespace.values()) {
            view.saveToBundle(out);
        }
    }

    /**
     * Only views already in viewsByNamespace are restored, so a view created through forNamespace
     * after this call keeps its constructor defaults.
     */
    public static void restoreState(@Nullable Bundle inState) {
        if (null != inState) {
            if (inState.containsKey("CoreViewViewCounter")) {
                CoreView.viewCounter = inState.getInt("CoreViewViewCounter");
            }

            if (inState.containsKey("CoreViewActiveView")) {
                CoreView.activeViewName = inState.getString("CoreViewActiveView");
            }

            for (CoreView view : viewsByNamespace.values()) {
                view.restoreFromBundle(inState);
            }
        }
    }

    /**
     * Copies through the setters, so dirty is set only for values that differ; search tokens
     * arrive as new ExpressionField objects carrying just the expression.
     */
    private void copyFrom(CoreView source)
    {
        setSearchTokens(source.searchTokens);
        setBasisKey(source.basisKey);
        setCriterionKey(source.criterionKey);
        setFilterKey(source.filterKey);
        setIncludeSectionHeaders(source.includeSectionHeaders);
        setIncludeFlagged(source.includeFlagged);
    }

    /**
     * Keys are "CoreView" + namespace + field, e.g. namespace "ml" gives "CoreViewmlFilterKey";
     * tokens are stored as TokenCount plus SearchToken0 up to SearchToken(count-1).
     */
    private void saveToBundle(Bundle out)
    {
        out.putString("CoreView" + this.namespace + "Presentation", this.presentation);

        out.putInt("CoreView" + this.namespace + "TokenCount", this.searchTokens.size());
        int index = 0;
        for (ExpressionField token : this.searchTokens) {
            out.putSerializable("CoreView" + this.namespace + "SearchToken" + index, token);
            index++;
        }
        out.putString("CoreView" + this.namespace + "FilterKey", this.filterKey);
        out.putString("CoreView" + this.namespace + "CriterionKey", this.criterionKey);
        out.putString("CoreView" + this.namespace + "BasisKey", this.basisKey);
        out.putString("CoreView" + this.namespace + "DisplayedBasisKey", this.displayedBasisKey);
        out.putString("CoreView" + this.namespace + "Name", this.viewName);
        out.putString("CoreView" + this.namespace + "UserSearchText", this.userSearchText);
        out.putString("CoreView" + this.namespace + "Objective", this.objective);
        out.putString("CoreView" + this.namespace + "Lens", this.lens);
        out.putBoolean("CoreView" + this.namespace + "IncludeFlagged", this.includeFlagged);
        out.putBoolean("CoreView" + this.namespace + "FlaggedObeysFilters", this.flaggedObeysFilters);

        out.putBoolean("CoreView" + this.namespace + "IncludeSectionHeaders", this.includeSectionHeaders);
        out.putBoolean("CoreView" + this.namespace + "Notify", this.notify);
        out.putInt("CoreView" + this.namespace + "Limit", this.limit);
        // requestCounter is static, so every view writes the same value.
        out.putInt("CoreView" + this.namespace + "Counter", requestCounter);
    }

    private void restoreFromBundle(Bundle inState)
    {
        // Bundle getters return null, false or 0 for absent keys, so a view missing from the saved
        // state loses its defaults here; e.g. filterKey becomes null and sendViewRequest then
        // refuses to send.
        this.presentation = inState.getString("CoreView" + this.namespace + "Presentation");
        this.filterKey = inState.getString("CoreView" + this.namespace + "FilterKey");
        this.criterionKey = inState.getString("CoreView" + this.namespace + "CriterionKey");
        this.basisKey = inState.getString("CoreView" + this.namespace + "BasisKey");
        this.displayedBasisKey = inState.getString("CoreView" + this.namespace + "DisplayedBasisKey");
        this.viewName = inState.getString("CoreView" + this.namespace + "Name");
        this.userSearchText = inState.getString("CoreView" + this.namespace + "UserSearchText");
        this.objective = inState.getString("CoreView" + this.namespace + "Objective");
        this.lens = inState.getString("CoreView" + this.namespace + "Lens");
        this.includeFlagged = inState.getBoolean("CoreView" + this.namespace + "IncludeFlagged");
        this.flaggedObeysFilters = inState.getBoolean("CoreView" + this.namespace + "FlaggedObeysFilters");
        this.includeSectionHeaders = inState.getBoolean("CoreView" + this.namespace + "IncludeSectionHeaders");
        this.notify = inState.getBoolean("CoreView" + this.namespace + "Notify");
        this.limit = inState.getInt("CoreView" + this.namespace + "Limit");
        // Every view restores the shared counter; the last view restored decides its value.
        requestCounter = inState.getInt("CoreView" + this.namespace + "Counter");

        int count = inState.getInt("CoreView" + this.namespace + "TokenCount");
        this.searchTokens.clear();
        for (int i = 0; i < count; i++) {
            ExpressionField token = (ExpressionField) inState.getSerializable("CoreView" + this.namespace + "SearchToken" + i);
            this.searchTokens.add(token);
        }
    }

    /**
     * Collects the height of every filter option in table order; getFilterIds returns the same
     * values as an array.
     */
    public static ArrayList<Integer> getFilterIdList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (FilterOption filterOption : CoreView.filterOptions.values()) {
            list.add(filterOption.height);
        }

        return list;
    }

    public static LinkedHashMap<String, FilterOption> getFilterOptions() {
        return CoreView.filterOptions;
    }

    /**
     * Also creates the view for that name through forNamespace if it does not exist yet.
     */
    public static void setActiveView(String v) {
        CoreView.activeViewName = v;
        CoreView.forNamespace(CoreView.activeViewName);
    }

    public static LinkedHashMap<String, CriterionOption> getCriterionOptions() {
        return CoreView.criterionOptions;
    }

    private void setObjective(String objective) {
        // A null objective marks the view dirty on every call, even when the current one is also
        // null; a non-null value does so only when it differs.
        if (objective == null || !objective.equals(this.objective)) {
            this.dirty = true;
            this.objective = objective;
        }
    }

    public static LinkedHashMap<String, BasisOption> getBasisOptions() {
        return CoreView.basisOptions;
    }

    private void setLens(String lens) {
        // Same rule as setObjective: null always marks dirty.
        if (lens == null || !lens.equals(this.lens)) {
            this.dirty = true;
            this.lens = lens;
        }
    }

    public static CoreView getActiveView() {
        return CoreView.forNamespace(CoreView.activeViewName);
    }

    /**
     * Does not mark the view dirty; the values only feed the viewport string built in
     * sendViewRequest.
     */
    public void setViewport(int viewportStart, int viewportEnd) {
        this.viewportStart = viewportStart;
        this.viewportEnd = viewportEnd;
    }

    @SuppressWarnings("SameParameterValue")
    public void setIncludeSectionHeaders(boolean includeSectionHeaders) {
        if (includeSectionHeaders != this.includeSectionHeaders) {
            this.dirty = true;
            this.includeSectionHeaders = includeSectionHeaders;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    @SuppressWarnings("SameParameterValue")
    public boolean refreshView(int messageId)
    {
        this.copyFrom(CoreView.forNamespace(CoreView.mailNamespace));
        this.setIncludeSectionHeaders(false);
        this.setObjective(Integer.toString(messageId));
        this.setLens("preview");
        this.recentWindow = 0;

        return sendViewRequest(false, true, false);
    }

    public boolean setSearchTokens(ArrayList<ExpressionField> tokens) {
        // Compares by size, then expression by expression in order. E.g. current [a, b] and new
        // [a, c] differ at index 1 and are replaced; [a, b] against [a, b] returns false and keeps
        // the list.
        boolean dirty = this.searchTokens.size() != tokens.size();
        if (!dirty) {
            // Check to see if the actual tokens are the same
            for (int i = 0; i < tokens.size(); i++) {
                if (!tokens.get(i).expression.equals(this.searchTokens.get(i).expression)) {
                    dirty = true;
                    break;
                }
            }
        }
        if (dirty) {
            this.searchTokens.clear();

            // Only the expression is copied into fresh objects, so later changes to the caller's
            // list do not reach this view.
            for (ExpressionField t : tokens) {
                ExpressionField token = new ExpressionField();
                token.expression = t.expression;
                this.searchTokens.add(token);
            }

            this.dirty = true;
        }

        return dirty;
    }

    /**
     * Sends only when dirty or forced and when filter and criterion keys are set; true means the
     * intent was started, and the method does not wait for an answer. dirty is cleared and the
     * counter advanced before the option lookups, so an unknown key or JSON failure logs, returns
     * false and leaves the view clean until the next change or a forced call.
     */
    public boolean sendViewRequest(boolean force, boolean refilter, boolean updateFacets)
    {
        boolean sent = false;

        if (this.dirty || force) {
            if (this.filterKey != null && this.criterionKey != null) {
                this.dirty = false;
                this.previousViewName = this.viewName;

                // Post-increment: this request takes the current counter value as its name and the
                // next request gets the following one.
                this.lastRequestedCounter = CoreView.requestCounter++;
                this.viewport = this.viewportStart + "," + this.viewportEnd;

                try {
                    JSONObject request = new JSONObject();

                    CriterionOption criterion = CoreView.criterionOptions.get(this.criterionKey);
                    if (criterion != null) {
                        FilterOption filter = CoreView.filterOptions.get(this.filterKey);
                        if (filter != null) {
                            BasisOption basis = CoreView.basisOptions.get(this.basisKey);
                            if (basis != null) {
                                String userSearch = this.userSearchText;
                                // A blank search string is treated as absent, so no user tokens
                                // are added.
                                if ( userSearch.trim().isEmpty() )
                                {
                                    userSearch = null;
                                }

                                request.put("namespace", this.namespace);
                                request.put("name", Integer.toString(this.lastRequestedCounter));
                                request.put("previous", this.previousViewName);
                                request.put("selection", "");
                                // Token order is stored search tokens first, then the filter
                                // expression, then terms from the user's text.
                                JSONArray tokens = new JSONArray();
                                for (ExpressionField f : this.searchTokens) {
                                    JSONObject token = new JSONObject();
                                    token.put("expression", f.expression);
                                    tokens.put(token);
                                }
                                if( !filter.filterExpression.isEmpty() )
                                {
                                    JSONObject token = new JSONObject();
                                    token.put("expression", filter.filterExpression);
                                    tokens.put(token);
                                }

                                // Parse quoted expressions in user string as tokens
                                // This breaks expressions up at spaces, unless quoted
                                if( null != userSearch )
                                {
                                    // The first alternative matches an unquoted run, group 1
                                    // captures double-quoted contents and group 2 single-quoted
                                    // ones. E.g. from:ann "big report" 'q1' yields from:ann, big
                                    // report and q1; an empty pair "" yields an empty expression.
                                    Pattern pattern = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
                                    Matcher matcher = pattern.matcher(userSearch);
                                    while (matcher.find())
                                    {
                                        if (matcher.group(1) != null) {
                                            JSONObject token = new JSONObject();
                                            token.put("expression", matcher.group(1));
                                            tokens.put(token);
                                        } else if (matcher.group(2) != null) {
                                            JSONObject token = new JSONObject();
                                            token.put("expression", matcher.group(2));
                                            tokens.put(token);
                                        } else {
                                            JSONObject token = new JSONObject();
                                            token.put("expression", matcher.group());
                                            tokens.put(token);
                                        }
                                    }
                                }

                                request.put("search_tokens", tokens);
                                request.put("criterion", criterion.criterionToken);
                                // ascending comes from the criterion table: true for subject and
                                // author, false for the rest.
                                request.put("ascending", criterion.ascending);
                                request.put("basis", basis.basisToken);
                                request.put("include_section_headers", this.includeSectionHeaders);
                                request.put("include_deleted", false);
                                request.put("recent_subsection_window", this.recentWindow);
                                request.put("include_flagged_section", this.includeFlagged);
                                request.put("flagged_section_obeys_filters", this.flaggedObeysFilters);
                                request.put("notify", this.notify);
                                request.put("limit", this.limit);
                                request.put("refilter", refilter);
                                request.put("window", "");
                                // org.json removes a key whose value is null, so an unset
                                // objective, lens or presentation is left out of the request.
                                request.put("objective", this.objective);
                                request.put("lens", this.lens);
                                request.put("presentation", this.presentation);
                                request.put( "update_facets", updateFacets );
                                // search_limit is fixed at 250 regardless of limit.
                                request.put( "search_limit", 250 );

                                Intent i = new Intent( CoreView.appContext, InkyInterfaceService.class );
                                i.putExtra( "CoreRequestType", ServiceRequest.REQUEST_VIEW );
                                String json = request.toString();
                                // org.json escapes '/' as "\/"; this restores plain slashes in the
                                // text sent, while the debug log below still prints the escaped
                                // form.
                                json = json.replace("\\/", "/");
                                i.putExtra( "JSON", json );
                                CoreView.appContext.startService( i );

                                Log.d("CoreView::apply", "View Request: " + request.toString() );

                                sent = true;
                            } else {
                                Log.e("CoreView::apply", "Invalid basis key: " + this.basisKey);
                            }
                        } else {
                            Log.e("CoreView::apply", "Invalid filter key: " + this.filterKey);
                        }
                    } else {
                        Log.e("CoreView::apply", "Invalid search criterion key: " + this.criterionKey);
                    }
                } catch( Exception e ) {
                    Log.e("CoreView::apply", e.toString());
                }
            } else {
                Log.e("CoreView::apply", "View not initialized properly");
            }
        }

        return sent;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    @SuppressWarnings("SameParameterValue")
    public void setLimit(int limit) {
        if (limit != this.limit) {
            this.dirty = true;
            this.limit = limit;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    /**
     * Returns false when busy with another reply, when the reply is stale, or when it is older
     * than the last request; otherwise returns true after setting ready, even when parsing failed
     * part way.
     */
    public boolean processViewInfo( JSONObject root ) throws JSONException
    {
        boolean processed = false;

        if( this.processing ) {
            String name = root.isNull("name") ? "NULL" : root.getString("name");
            Log.e("processViewInfoFromCore", "Already processing " + this.pendingViewName + ", but new view info for " + name );
        } else {
            processing = true;

            String missingGuids = "";
            boolean missingGuidsAppended = false;
            try {
                // A stale reply never updates buffers; if it names the current view, that view is
                // requested again with force. processing is reset here because the early return
                // skips the reset at the end.
                boolean stale = root.getBoolean("stale");
                String newName = root.getString("name");
                this.pendingViewName = newName + Integer.toString(CoreView.viewCounter++);
                if( stale )
                {
                    if( newName.equals(viewName) )
                    {
                        // The current view went stale, so request it again
                        sendViewRequest(true, false, false);
                        Log.d("CoreView::processViewInfoCore", "Requesting new view for stale view " + viewName + " in NS: " + namespace);
                    }
                    this.processing = false;
                    return false;
                }
                else
                {
                    // Names are the counter values from sendViewRequest. E.g. with
                    // lastRequestedCounter 7, a reply named "5" is dropped and "7" is accepted; a
                    // non-numeric name throws and is logged by the catch below.
                    int requestedCount = Integer.valueOf(newName);
                    if( requestedCount < this.lastRequestedCounter )
                    {
                        // A newer view has already been requested, so this one is ignored
                        Log.d("CoreView::processViewInfoFromCore", "Got old viewInfo for name: " + newName + " but already requested: " + this.lastRequestedCounter );
                        this.processing = false;
                        return false;
                    }
                    else
                    {
                        // The service is told the view is established before any of the reply's
                        // data is parsed.
                        Intent established = new Intent(CoreView.appContext, InkyInterfaceService.class);
                        established.putExtra( "CoreRequestType", ServiceRequest.VIEW_ESTABLISHED );
                        established.putExtra( "Namespace", this.namespace );
                        established.putExtra( "Name", newName );
                        CoreView.appContext.startService(established);

                        this.viewName = newName;

                        this.lastUpdated = Calendar.getInstance().getTime();

                        String selectedBasis = root.getString("basis");
                        setDisplayedBasisFromBasis(selectedBasis);

                        String previous = root.getString("previous");
                        // fetching is true for a first view (empty previous) or when the reply's
                        // fetching field is absent, null or true.
                        this.fetching = previous.equals("") || root.isNull("fetching") || root.getBoolean("fetching");

                        // Emptied so the delayed request below lists only GUIDs found in this
                        // reply.
                        this.guidBuffer.setLength(0);

                        String presentation = root.getString("presentation");
                        boolean isCalendar = presentation.equals("calendar");

                        boolean delta = root.getBoolean("delta");

                        if (!delta) {
                            JSONArray sortedGUIDs = root.getJSONArray("GUID");
                            JSONArray sortedBasisCounts = root.getJSONArray("basis_counts");
                            // Appointments are read only for a calendar presentation and are
                            // indexed alongside the GUIDs.
                            JSONArray sortedAppointments = isCalendar ? root.getJSONArray("appointments") : null;
                            if( isCalendar )
                            {
                                this.calendarEvents.clear();
                            }

                            // Capped at the 10000-entry buffer capacity; GUIDs past that are
                            // ignored.
                            this.totalCount = Math.min( 10000, sortedGUIDs.length() );

                            for ( int i = 0; i < this.totalCount; i++ ) {
                                int unsignedGuid = sortedGUIDs.getInt(i);
                                // Masking with 0xFFFFFFFFL keeps a negative int GUID from
                                // sign-extending into the count half. E.g. GUID 16 and basis count
                                // 2 give 2 << 32 | 16 = 8589934608.
                                this.activeBuffer[i] = (unsignedGuid & 0xFFFFFFFFL)
                                        | (long)sortedBasisCounts.getInt(i) << 32;

                                if( isCalendar )
                                {
                                    JSONObject appointmentRoot = sortedAppointments.getJSONObject(i);
                                    if( null != appointmentRoot )
                                    {
                                        AppointmentGroup appointment = new AppointmentGroup();
                                        appointment.parseJson( appointmentRoot, unsignedGuid );
                                        this.calendarEvents.add( appointment );
                                    }
                                }

                                if( !MessagePool.hasMessage( unsignedGuid ) )
                                {
                                    // Missing messages among the first 25 are requested right away
                                    if( i < 25 )
                                    {
                                        if( missingGuids.isEmpty() ) {
                                            missingGuids = missingGuids + AppHelper.unsignedIntToString( unsignedGuid );
                                        }
                                        else
                                        {
                                            missingGuids = missingGuids + "," + AppHelper.unsignedIntToString( unsignedGuid );
                                        }
                                    }
                                    else
                                    {
                                        // Positions 25 and beyond go into guidBuffer for the
                                        // delayed request; missingGuidsAppended keeps the first
                                        // entry free of a leading comma and later tells the
                                        // delayed request to fire.
                                        if( missingGuidsAppended )
                                        {
                                            this.guidBuffer.append(",");
                                        }
                                        else
                                        {
                                            missingGuidsAppended = true;
                                        }
                                        this.guidBuffer.append(AppHelper.unsignedIntToString( unsignedGuid ));
                                    }
                                }
                            }

                        } else {
                            // A delta reply without a diff leaves the GUID buffers and totalCount
                            // unchanged, though sections are still rebuilt from buckets.
                            JSONArray diff = root.isNull("diff") ? null : root.getJSONArray("diff");
                            if (diff != null) {
                                // The new list is built in the inactive buffer from the active
                                // one, which stays readable through getGuids until the swap after
                                // both passes.
                                long[] target = this.activeBuffer == primaryBuffer ? secondaryBuffer : primaryBuffer;

                                int sourceIndex = 0;
                                int targetIndex = 0;

                                // The diff's first int is the new entry count; then come copy runs
                                // ended by a zero header, then new entries ended by another zero
                                // header.
                                this.totalCount = Math.min( 10000, diff.getInt(sourceIndex++) );

                                // Copy runs of unchanged entries from the current buffer
                                long header;
                                // Copy pass. With the top bit set (long form) the low 31 bits give
                                // run length minus one, the next int minus 0x7FFFFFFF a source
                                // offset, the int after that a gap; otherwise bits 16-30 give
                                // length minus one, bits 8-15 minus 0x7F the offset, bits 0-7 the
                                // gap. The run starts at targetIndex plus the gap and is read from
                                // that position plus the offset. E.g. header 0x00027F05 with
                                // targetIndex 0 copies activeBuffer[5..7] to target[5..7].
                                while ((header = diff.getInt(sourceIndex++)&0xFFFFFFFFL) != 0) {
                                    int guidStart = 0;
                                    long sourceTargetIndex;
                                    long sourceStart;
                                    if ((header & 0x80000000L) > 0) {
                                        sourceTargetIndex = header & 0x7FFFFFFF;
                                        sourceStart = (diff.getInt(sourceIndex++)&0xFFFFFFFFL) - 0x7FFFFFFF;
                                        guidStart = (int)(diff.getInt(sourceIndex++) + targetIndex);
                                    } else {
                                        sourceTargetIndex = (header & 0x7FFFFFFF) >> 16;
                                        sourceStart = ((header >> 8) & 0xFF) - 0x7F;
                                        guidStart = (int)((header & 0xFF) + targetIndex);
                                    }
                                    System.arraycopy(this.activeBuffer, (int)(sourceStart + guidStart), target, guidStart, (int)(sourceTargetIndex + 1) );
                                    // targetIndex moves to the run's start, not its end, so the
                                    // next run's gap is measured from there.
                                    targetIndex = guidStart;
                                }

                                // Write new entries, positions counted again from the start
                                targetIndex = 0;
                                while( (header = diff.getInt(sourceIndex++)&0xFFFFFFFFL) != 0 )
                                {
                                    long unsignedGuid;
                                    long entry;
                                    long offset;
                                    // Insert pass. Long form: the header's low 31 bits become the
                                    // high half of the entry, the next int is the GUID and the one
                                    // after the step from the previous position. Short form: bits
                                    // 24-30 are the count, bits 4-23 the GUID, bits 0-3 the step.
                                    // E.g. header 0x03001232 gives count 3, GUID 0x123 (291) and
                                    // step 2, so from targetIndex 0 it stores 3 << 32 | 291 at
                                    // target[2].
                                    if( (header & 0x80000000L) > 0 )
                                    {
                                        unsignedGuid = diff.getInt( sourceIndex++ )&0xFFFFFFFFL;
                                        entry = ((header << 32) & 0x7FFFFFFF00000000L) | unsignedGuid;
                                        offset = diff.getInt( sourceIndex++ );
                                    }
                                    else
                                    {
                                        unsignedGuid = (header & 0xFFFFF0) >> 4;
                                        entry = ((header & 0x7F000000) >> 24) << 32 | unsignedGuid;
                                        offset = header & 0x0F;
                                    }

                                    targetIndex += offset;

                                    target[targetIndex] = entry;

                                    if( !MessagePool.hasMessage( (int)unsignedGuid ) )
                                    {
                                        // Missing messages among the first 25 are requested right away
                                        if( targetIndex < 25 )
                                        {
                                            if( missingGuids.isEmpty() ) {
                                                missingGuids = missingGuids + unsignedGuid;
                                            }
                                            else
                                            {
                                                missingGuids = missingGuids + "," + unsignedGuid;
                                            }
                                        }
                                        else
                                        {
                                            if( missingGuidsAppended )
                                            {
                                                this.guidBuffer.append(",");
                                            }
                                            else
                                            {
                                                missingGuidsAppended = true;
                                            }
                                            this.guidBuffer.append(unsignedGuid);
                                        }
                                    }
                                }
                                // The swap happens only after both passes, so an exception
                                // mid-diff leaves activeBuffer on the old list.
                                this.activeBuffer = target;
                            }
                        }

                        // Buckets are rebuilt for both full and delta replies, using the
                        // totalCount just set.
                        JSONArray sectionsArray = root.getJSONArray("buckets");
                        buildSections(sectionsArray);
                    }

                }
            } catch (Exception e) {
                Log.e("CoreView::processViewInfoFromCore", e.toString());
            }

            // Immediate request for the missing GUIDs at positions below 25, without message
            // parts.
            if( !missingGuids.isEmpty() )
            {
                Intent i = new Intent(CoreView.appContext, InkyInterfaceService.class);
                i.putExtra( "CoreRequestType", ServiceRequest.REQUEST_MESSAGE_INFO );
                i.putExtra( "GUIDs", missingGuids );
                i.putExtra( "RequestParts", false );
                i.putExtra( "RequestSnippets", false );
                i.putExtra( "RequestHtmlSnippets", false );
                CoreView.appContext.startService(i);
            }

            // The flag is copied into a final local for the Runnable, but guidBuffer itself is
            // read when the task runs 2000 ms later on the main looper, so it sends whatever the
            // buffer holds then, this time asking for message parts.
            final boolean requestRemaining = missingGuidsAppended;
            new Handler( CoreView.appContext.getMainLooper() ).postDelayed( new Runnable() {
                public void run() {
                    //noinspection ConstantConditions
                    if( requestRemaining && null != guidBuffer )
                    {
                        String guidList = guidBuffer.toString();
                        Intent i = new Intent( appContext, InkyInterfaceService.class );
                        i.putExtra( "CoreRequestType", ServiceRequest.REQUEST_MESSAGE_INFO );
                        i.putExtra( "GUIDs", guidList );
                        i.putExtra( "RequestParts", true );
                        i.putExtra( "RequestTotalBuckets", false );
                        i.putExtra( "RequestSnippets", false );
                        i.putExtra( "RequestHtmlSnippets", false );
                        appContext.startService( i );
                    }
                }
            }, 2000 );

            // Set whether or not parsing succeeded; only clearReady resets it.
            this.ready = true;
            this.processing = false;
            processed = true;
        }

        return processed;
    }

    /**
     * Buckets are a flat list of (start index, row count, column count) triples, and a trailing
     * one or two values are ignored. endIndex receives each section's length, the next start minus
     * its own, and the last runs to totalCount; e.g. buckets [0,1,1, 10,2,1] with totalCount 25
     * give lengths 10 and 15. With no complete triple, one section of length totalCount is made.
     */
    private void buildSections( JSONArray buckets )
            throws JSONException {
        ItemLayout item;
        int numBuckets = buckets.length();
        int count = numBuckets / 3;

        if (count > 0) {
            this.sections = new ItemLayout[ count ];
            for (int i = 0; i < numBuckets; i += 3) {
                if (this.sections[i / 3] == null) {
                    this.sections[i / 3] = new ItemLayout( this );
                }
                item = this.sections[i / 3];
                item.startIndex = buckets.getInt(i);
                item.rowCount = buckets.getInt(i + 1);
                item.columnCount = buckets.getInt(i + 2);
            }
            for (int i = 0; i < count - 1; i++) {
                this.sections[i].endIndex = this.sections[i + 1].startIndex - this.sections[i].startIndex;
            }
            this.sections[count - 1].endIndex = this.totalCount - this.sections[ count - 1 ].startIndex;
        } else {
            this.sections = new ItemLayout[1];
            this.sections[0] = new ItemLayout( this );
            this.sections[0].endIndex = this.totalCount;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setIncludeFlagged(boolean includeFlagged) {
        if (includeFlagged != this.includeFlagged) {
            this.dirty = true;
            this.includeFlagged = includeFlagged;
        }
    }

    /**
     * An unknown key is logged and ignored, leaving the current key and dirty flag as they were;
     * setCriterionKey and setBasisKey follow the same rule.
     */
    public void setFilterKey(String filterKey) {
        if (!filterKey.equals(this.filterKey)) {
            if (CoreView.filterOptions.containsKey(filterKey)) {
                this.dirty = true;
                this.filterKey = filterKey;
            } else {
                Log.w("CoreView::setFilterKey", "Invalid filter key of " + filterKey);
            }
        }
    }

    public void setFlaggedObeysFilters(boolean flaggedObeysFilters) {
        if (flaggedObeysFilters != this.flaggedObeysFilters) {
            this.dirty = true;
            this.flaggedObeysFilters = flaggedObeysFilters;
        }
    }

    /**
     * Index i holds the height of the i-th filter in table order, the same order getFilterOptions
     * iterates.
     */
    public int[] getFilterIds() {
        int[] ids = new int[ CoreView.filterOptions.size() ];
        Iterator<FilterOption> iter = CoreView.filterOptions.values().iterator();
        int index = 0;
        while( iter.hasNext() ) {
            ids[index] = iter.next().height;
            ++index;
        }

        return ids;
    }

    public void setUserSearchText( String text )
    {
        // Stored raw; it is split into tokens only when a request is built, and an all-blank value
        // adds none.
        if( !text.equals(this.userSearchText) ) {
            this.dirty = true;
            this.userSearchText = text;
        }
    }

    public void setNotify( boolean notify ) {
        if (notify != this.notify) {
            this.dirty = true;
            this.notify = notify;
        }
    }

    public int[] getCriterionIds() {
        int[] ids = new int[ CoreView.criterionOptions.size() ];
        Iterator<CriterionOption> iter = CoreView.criterionOptions.values().iterator();
        int index = 0;
        while( iter.hasNext() ) {
            ids[index] = iter.next().height;
            ++index;
        }

        return ids;
    }

    public void setCriterionKey(String criterionKey) {
        if (!criterionKey.equals(this.criterionKey)) {
            if (CoreView.criterionOptions.containsKey(criterionKey)) {
                this.dirty = true;
                this.criterionKey = criterionKey;
            } else {
                Log.w("CoreView::setCriterionKey", "Invalid criterion key of " + criterionKey);
            }
        }
    }

    public int[] getBasisIds() {
        int[] ids = new int[ CoreView.basisOptions.size() ];
        Iterator<BasisOption> iter = CoreView.basisOptions.values().iterator();
        int index = 0;
        while( iter.hasNext() ) {
            ids[index] = iter.next().height;
            ++index;
        }

        return ids;
    }

    public void setBasisKey(String basisKey) {
        if (!basisKey.equals(this.basisKey)) {
            if (CoreView.basisOptions.containsKey(basisKey)) {
                this.dirty = true;
                this.basisKey = basisKey;
            } else {
                Log.w("CoreView::setBasisKey", "Invalid basis key of " + basisKey);
            }
        }
    }

    /**
     * An option's height is passed to getString as its label resource; a displayed key not in the
     * table yields the text of R.string.unknown.
     */
    public String getDisplayedBasisName() {
        if (CoreView.basisOptions.containsKey(this.displayedBasisKey)) {
            return CoreView.appContext.getString(CoreView.basisOptions.get(this.displayedBasisKey).height);
        } else {
            return CoreView.appContext.getString(R.string.unknown);
        }
    }

    /**
     * Searches options in table order for a matching token and takes the first key found; an
     * unknown token leaves displayedBasisKey unchanged.
     */
    public void setDisplayedBasisFromBasis(String basis) {
        for (Map.Entry<String, BasisOption> entry : CoreView.basisOptions.entrySet()) {
            if (entry.getValue().basisToken.equals(basis)) {
                this.displayedBasisKey = entry.getKey();
                break;
            }
        }
    }

    public String getUserSearchText() {
        return userSearchText;
    }

    /**
     * Returns the live 10000-long buffer, of which only the first totalCount entries belong to the
     * current view; a reference kept across a delta reply still points at the previous buffer,
     * which the next delta reply overwrites.
     */
    public long[] getGuids() {
        return activeBuffer;
    }

    public ItemLayout[] getSections() {
        return sections;
    }

    public String getDisplayedBasisKey() {
        return displayedBasisKey;
    }

    /**
     * Returns the enabled2 flag of the current criterion (true for time and relevance), or true
     * when no key is set.
     */
    public boolean isAscending() {
        // the criterion should always exist, since it is required for a sort
        return criterionKey == null || criterionOptions.get(criterionKey).enabled2;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Set when processViewInfo finishes a reply it did not discard; only clearReady resets it.
     */
    public boolean isReady() {
        return ready;
    }

    public void clearReady() {
        ready = false;
    }

    public String getPendingViewName() {
        return pendingViewName;
    }

    public String getCriterionKey() {
        return criterionKey;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public String getBasisKey() {
        return basisKey;
    }

    public boolean isProcessing() {
        return processing;
    }
}
