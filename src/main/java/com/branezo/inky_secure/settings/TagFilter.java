/*
 * Turns typed text into autocomplete suggestions by asking the dispatcher for tag matches, then
 * blocking the filter thread until replies come back. performFiltering raises pendingCount, sends
 * the request and stores the returned id in TagEditorListAdapter.latestRequestId. The reply
 * callback builds a fresh list, adds search options when the adapter asks for them, and puts a
 * new-tag entry first if the typed text is not already offered. It then publishes the list through
 * the volatile matches field. The wait loop hands that field to publishResults, which replaces the
 * adapter's contents.
 */
package com.branezo.inky_secure.settings;

import android.util.Log;
import android.widget.Filter;

import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.EntriesListener;
import com.branezo.inky_secure.msg.SerializableAccount;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class TagFilter extends Filter
{
    /**
     * Last list built by a current reply; replaced as a whole rather than edited, and kept between
     * calls, so a wait that times out returns the previous list.
     */
    volatile ArrayList<SerializableAccount> matches;
    /**
     * Requests sent but not yet answered; changed under this filter's lock, but polled without it
     * by the wait loop.
     */
    volatile int pendingCount;
    /**
     * The pendingCount value at the last change the wait loop noticed.
     */
    private int lastPendingCount;
    final TagEditorListAdapter adapter;

    TagFilter(TagEditorListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults filterResults = null;

        try
        {
            // Null or empty text skips the request and returns null results, which publishResults
            // handles by just clearing the adapter.
            if (constraint != null && constraint.length() != 0)
            {
                // Raised before sending, so a reply that comes back at once still finds its own
                // request counted.
                synchronized (this) { pendingCount++; }
                // The int id returned here is compared with the reply's id string after parsing it
                // back to an int.
                TagEditorListAdapter.latestRequestId = InkyInterfaceService.getDispatcher().requestTagAutoComplete(constraint.toString(), new EntriesListener()
                {
                    @Override
                    public void onEntriesReceived(String requestId, ArrayList<SerializableAccount> results)
                    {
                        // Only the reply to the newest request rebuilds matches; it may arrive before
                        // latestRequestId is set. Replies to older requests still lower pendingCount.
                        if (requestId != null && Integer.parseInt(requestId) >= TagEditorListAdapter.latestRequestId)
                        {
                            ArrayList<SerializableAccount> matches = new ArrayList<>();
                            for (SerializableAccount sa : results)
                            {
                                // Only each result's text is kept, wrapped in a new CountedText.
                                matches.add(new SerializableAccount(new CountedText(sa.getAccount().text)));
                            }
                            if (adapter.includeSearchOptions == true)
                            {
                                // Search Modes
                                String strings[] = {"!skipped", "unified:inbox", "unified:sent", "unified:archive", "unified:trash", "unified:junk",
                                        "unified:flagged", "is:flagged", "is:encrypted", "is:signed", "has:attachment", "!blocked"};
                                // A mode is offered only if it contains the typed text and is not
                                // already listed; typing "flag", for example, adds unified:flagged
                                // and is:flagged.
                                for (String srchOpt : strings)
                                {
                                    boolean found = false;
                                    for (SerializableAccount sa : matches)
                                    {
                                        if (sa.getAccount().text.equals(srchOpt)) found = true;
                                    }
                                    if (found == false && srchOpt.contains(constraint))
                                        matches.add(new SerializableAccount(new CountedText(srchOpt)));
                                }
                                // With three or more characters, typing "bob" also offers
                                // from:bob, to:bob and subject:bob.
                                if (constraint.length() > 2)
                                {
                                    // Search filters
                                    matches.add(new SerializableAccount(new CountedText("from:" + constraint)));
                                    matches.add(new SerializableAccount(new CountedText("to:" + constraint)));
                                    matches.add(new SerializableAccount(new CountedText("subject:" + constraint)));
                                }
                                // Search folders/labels
                                Map<String, FolderManager> accounts = UserProfile.getAccounts();
                                for (FolderManager fctl : accounts.values())
                                {
                                    // An account whose label contains the text adds from: and to:
                                    // entries for that label, plus one in:label:folder entry for
                                    // each of its folder entries.
                                    if (fctl.label.contains(constraint))
                                    {
                                        matches.add(new SerializableAccount(new CountedText("from:" + fctl.label)));
                                        matches.add(new SerializableAccount(new CountedText("to:" + fctl.label)));
                                        ArrayList<Map.Entry<String, FolderItem>> folders = fctl.folderEntries;
                                        for (int i = 0; i < folders.size(); i++)
                                            matches.add(new SerializableAccount(new CountedText("in:" + fctl.label + ":" + folders.get(i).getValue().name)));
                                    }
                                }
                            }
                            boolean isTagFilter = constraint.length() > 0 && constraint.charAt(0) == '#';
                            boolean addNewTagsEntry = true;
                            // Checks whether the typed text is already offered, in the form it
                            // would be added: as typed for '#' text or when search options are on,
                            // otherwise with '#' in front.
                            for (SerializableAccount sa : matches)
                            {
                                if (isTagFilter)
                                {
                                    if (constraint.equals(sa.getAccount().text)) addNewTagsEntry = false;
                                }
                                else
                                {
                                    if (adapter.includeSearchOptions == false && ("#" + constraint).equals(sa.getAccount().text))
                                        addNewTagsEntry = false;
                                    else if (adapter.includeSearchOptions == true && constraint.equals(sa.getAccount().text))
                                        addNewTagsEntry = false;
                                }
                            }
                            if (addNewTagsEntry == true)
                            {
                                String tagStr = constraint.toString();
                                if (adapter.includeSearchOptions == false && isTagFilter == false)
                                    tagStr = "#" + tagStr;
                                // With search options off, typing "work" puts "#work" at the top
                                // unless the reply already contained it.
                                matches.add(0, new SerializableAccount(new CountedText(tagStr)));
                            }
                            // Assigned only once the list is complete, so the waiting thread never
                            // sees a half-built list.
                            TagFilter.this.matches = matches;
                        }
                        // Runs for every reply, current or stale, so the wait loop can end.
                        synchronized (TagFilter.this) { pendingCount--; }
                    }
                });
                lastPendingCount = pendingCount;
                // Wait for pending responses; the timeout restarts whenever the pending count changes
                int timer = 0;
                // Polls every 1500 microseconds and gives up after 399 polls with no change, about
                // 0.6 s; any change in pendingCount restarts that count.
                while (pendingCount != 0 && ++timer < 400)
                {
                    TimeUnit.MICROSECONDS.sleep(1500);
                    if (pendingCount != lastPendingCount)
                    {
                        lastPendingCount = pendingCount;
                        timer = 0;
                    }
                }
                // Returns whatever matches holds now, which can still be an earlier list if the
                // wait timed out.
                filterResults = new FilterResults();
                filterResults.values = matches;
                if (matches == null)
                    filterResults.count = 0;
                else
                    filterResults.count = matches.size();
            }
        }
        catch (InterruptedException e){}
        catch (Exception e){ Log.e("TagEditorListAdapter::performFiltering", e.toString()); }

        // Stays null after empty input, interruption or any exception, which leaves the adapter
        // empty once published.
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // Clearing first makes the adapter show exactly the published list and nothing older.
        adapter.clear();
        if (results != null && results.count > 0 && results.values != null)
            for (SerializableAccount sa : (ArrayList<SerializableAccount>)results.values)
                adapter.add(sa);
    }
}
