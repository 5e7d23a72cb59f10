/*
 * Builds the folder menu rows: an optional header at position 0, followed by folder rows labelled
 * from the account's folder entries. Each row carries a RowHolder as its tag, and its icon carries
 * a RowTag; both hold the same header-shifted index. The two click listeners read those tags and
 * report to the SelectionListener. setIconsVisible rebinds the rows, so folder icons show or hide
 * with the flag.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

/**
 * Adapter for the folder menu list items.
 */
public class FolderListAdapter extends ArrayAdapter<Integer> {

    /** The context. */
    Context context;

    /** LayoutInflater. */
    LayoutInflater inflater;

    /** Optional header boolean flag. */
    boolean headerEnabled;

    /** Account uuid. */
    private String accountUuid;

    /** Selection listener. */
    SelectionListener listener;

    /** Icons visible boolean flag */
    boolean iconsVisible;

    /** The icon click listener. */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Icon clicks report the RowTag position, which is already shifted past the header.
            // With a header, folder row 3 reports 2 and the header itself reports -1.
            final RowTag tag = (RowTag) v.getTag();
            if (tag.isHeader) {
                if (listener != null)
                    listener.onIconClick(true, tag.position);
            } else
                listener.onIconClick(false, tag.position);
        }
    };

    /** The row click listener. */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on the header row reports as a header icon click at 0. Folder row clicks
            // reach onRowClick only while icons are hidden.
            if (((RowHolder) v.getTag()).isHeader) {
                if (listener != null)
                    listener.onIconClick(true, 0);
            } else if (!iconsVisible) {
                if (listener != null)
                    listener.onRowClick(((RowHolder) v.getTag()).position);
            }
        }
    };

    /** The view type folder. */
    private static final int VIEW_TYPE_FOLDER = 0;

    /** The view type header. */
    private static final int VIEW_TYPE_HEADER = 1;

    /** The number of view types. */
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Instantiates a new FolderListAdapter.
     * @param context the context
     * @param selectionListener the selection listener
     * @param headerEnable the header enable flag
     * @param accountUuid the account uuid
     */
    public FolderListAdapter(Context context, SelectionListener selectionListener,
            boolean headerEnable, String accountUuid) {
        super(context, 0);
        this.context = context;
        this.listener = selectionListener;
        this.headerEnabled = headerEnable;
        this.accountUuid = accountUuid;
        // With a header, item 0 is a placeholder that fills position 0; getView reads positions
        // only, never item values.
        if (headerEnable)
            this.add(0);
    }

    /**
     * Sets the icons visible flag.
     * @param set True if the icons will be visible
     */
    public void setIconsVisible(boolean set) {
        this.iconsVisible = set;
        // Rebinds the shown rows so getView applies the new icon visibility.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && this.headerEnabled ? VIEW_TYPE_HEADER : VIEW_TYPE_FOLDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        RowHolder holder = null;
        RowTag tag = null;
        final int type = this.getItemViewType(position);

        // New rows get a RowHolder as the row tag and a RowTag on the icon. Both paths then read
        // these back from the row, so recycled rows are rebound the same way as new ones.
        if (convertView == null) {
            if (this.inflater == null)
                this.inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = this.inflater.inflate(R.layout.folders_dropmenu, null);
            holder = new RowHolder(this);

            holder.icon = (ImageView) row.findViewById(R.id.optionIcon);
            holder.label = (TextView) row.findViewById(R.id.optionText);

            row.setTag(holder);

            holder.icon.setOnClickListener(this.iconClickListener);
            row.setOnClickListener(this.rowClickListener);
            // set tag
            tag = new RowTag(this);
            holder.icon.setTag(tag);
        } else
            row = convertView;

        holder = (RowHolder) row.getTag();
        tag = (RowTag) holder.icon.getTag();

        if (this.getItemViewType(position) == VIEW_TYPE_FOLDER) {
            holder.icon.setVisibility(this.iconsVisible ? View.VISIBLE : View.GONE);
            // index into the folder entries (the header takes the first row)
            final int entryIndex;
            if (this.headerEnabled) {
                holder.icon.setImageResource(R.drawable.mailbox_box);
                entryIndex = position - 1;
            } else {
                // Without a header, the icon stays hidden whatever iconsVisible is.
                holder.icon.setVisibility(View.GONE);
                entryIndex = position;
            }
            // The label is the key of the account's folder entry at entryIndex; with a header,
            // position 1 maps to entry 0.
            holder.label.setText(UserProfile.getAccounts().get(this.accountUuid).folderEntries
                    .get(entryIndex).getKey());
        } else if (this.getItemViewType(position) == VIEW_TYPE_HEADER) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setText(this.context.getString(R.string.artext_toggle_main_menu));
            holder.icon.setImageResource(R.drawable.menu);
            holder.icon.setVisibility(View.VISIBLE);
        }

        // tag.position and holder.position hold the same header-shifted index that the click
        // listeners report.
        if (this.headerEnabled)
            tag.position = position - 1;
        else
            tag.position = position;
        tag.isHeader = type == VIEW_TYPE_HEADER;

        holder.isHeader = tag.isHeader;
        holder.position = tag.position;

        return row;
    }

    /**
     * Two view types make the list hand recycled rows back only to positions of the same type,
     * header or folder.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

}
