/*
 * ArrayAdapter of SerializableAccount entries whose only added behaviour is a lazily created
 * TagFilter; every constructor passes straight through to ArrayAdapter. The filter reads
 * includeSearchOptions to decide whether to add search modes, search filters and folder
 * suggestions, and writes latestRequestId so that replies to older autocomplete requests are
 * dropped.
 */
package com.branezo.inky_secure.settings;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.branezo.inky_secure.msg.SerializableAccount;

import java.util.List;

public class TagEditorListAdapter extends ArrayAdapter<SerializableAccount>
{
    /**
     * When true, TagFilter adds search-option suggestions and offers the typed text without a '#'
     * prefix; it is read when each reply arrives, not when filtering starts.
     */
    public boolean includeSearchOptions;
    private TagFilter filter;
    /**
     * Id of the newest entries request, shared by all adapters because it is static. TagFilter
     * ignores replies that carry an older id.
     */
    static int latestRequestId = 0;

    public TagEditorListAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    public TagEditorListAdapter(Context context, int resource, int textViewResourceId)
    {
        super(context, resource, textViewResourceId);
    }

    public TagEditorListAdapter(Context context, int resource, int textViewResourceId, List<SerializableAccount> objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    public TagEditorListAdapter(Context context, int resource, int textViewResourceId, SerializableAccount[] objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    public TagEditorListAdapter(Context context, int resource, List<SerializableAccount> objects)
    {
        super(context, resource, objects);
    }

    public TagEditorListAdapter(Context context, int resource, SerializableAccount[] objects)
    {
        super(context, resource, objects);
    }

    @Override
    public Filter getFilter()
    {
        // Created once and reused, so the filter's pendingCount and matches carry over between
        // successive filter calls on this adapter.
        if (filter == null)
            filter = new TagFilter(this);
        return filter;
    }
}
