/*
 * Adapter for a folder list with an extra action row at position 0 that reads "add new" and is
 * shown only in selection mode. Any later position p shows the key of UserProfile.folderList entry
 * p-1, with a folder icon that appears only in selection mode. Row views are inflated once and
 * recycled; a ViewHolder on the row and a SelectionTag on its icon record the folder index and the
 * action flag, which the two shared click listeners read before calling MessageSelectionListener.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

public class MessageListAdapter extends ArrayAdapter<Integer> {
    /**
     * Values returned by getItemViewType; getViewTypeCount must cover 0 and 1, as Android requires
     * type ids below the count.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_ACTION = 1;
    private static final int VIEW_TYPE_SPARE = 2;

    Context context;
    LayoutInflater inflater;
    int addColor;
    int iconColor;
    boolean selectionMode;
    MessageSelectionListener listener;

    /**
     * One instance of each listener serves all rows; they tell rows apart by the clicked view's
     * tag.
     */
    private View.OnClickListener checkboxClickListener = new SelectionCheckboxClickListener(this);

    private View.OnClickListener rowClickListener = new MessageRowClickListener(this);

    public MessageListAdapter(Context cx, MessageSelectionListener listener) {
        super(cx, 0);
        context = cx;
        this.listener = listener;
        Resources r = cx.getResources();
        addColor = r.getColor(R.color.primary);
        iconColor = r.getColor(R.color.folder_icon_color);
        // getView does not read this value; the entry only reserves position 0 for the action row.
        add(0);     // Action row
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds the visible rows so icons, enabled state and the action row follow the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? VIEW_TYPE_ACTION : VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int vt = getItemViewType(position);
        View v = convertView;
        ViewHolder holder;
        SelectionTag st;

        // Only a fresh view is inflated and wired; a recycled convertView already carries its
        // holder, tag and listeners and is simply rebound below.
        if (v == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            switch (vt) {
                case VIEW_TYPE_ITEM:
                case VIEW_TYPE_ACTION:
                    v = inflater.inflate(R.layout.folder_row, null);
                    holder = new ViewHolder(this);
                    holder.icon = (ImageView)v.findViewById(R.id.folderIcon);
                    holder.label = (TextView)v.findViewById(R.id.folderName);
                    v.setTag(holder);
                    holder.icon.setOnClickListener(checkboxClickListener);
                    v.setOnClickListener(rowClickListener);
                    holder.checkContainer = v.findViewById(R.id.icon_container);
                    st = new SelectionTag(this);
                    holder.icon.setTag(st);
                    break;
            }
        }

        holder = (ViewHolder)v.getTag();
        st = (SelectionTag)holder.icon.getTag();

        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            // Folder rows are disabled in selection mode, where the icon takes the clicks.
            v.setEnabled(!selectionMode);
            v.setVisibility(View.VISIBLE);
            holder.checkContainer.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // Shifted by one for the action row: position 3 shows folderList.get(2).key.
            holder.label.setText(UserProfile.folderList.get(position - 1).key);
            holder.icon.setImageResource(R.drawable.folder_white);
            holder.icon.setColorFilter(iconColor);
        } else if (getItemViewType(position) == VIEW_TYPE_ACTION) {
            v.setEnabled(true);
            // Outside selection mode the action row is hidden, and its label and icon are left as
            // they were.
            v.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkContainer.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

            if (selectionMode) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.label.setText(context.getString(R.string.add_new));
                holder.icon.setImageResource(R.drawable.add_24dp);
                holder.icon.setColorFilter(addColor);
            }
        }

        // The action row gets -1 and a checked tag; folder rows get their folderList index and
        // false, so position 1 gives index 0.
        st.position = position - 1;
        st.checked = vt == VIEW_TYPE_ACTION;
        holder.isAction = st.checked;
        holder.position = st.position;

        return v;
    }
}
