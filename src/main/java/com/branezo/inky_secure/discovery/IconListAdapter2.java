/*
 * Shows each map entry's Integer value as an image resource in a listitem_icon_list row, and keeps
 * the row's ImageView and current entry in an IconViewHolder2. The same holder is tagged on both
 * the row and its ImageView. The click handler, attached once when a row is inflated, therefore
 * reads whatever entry the row was last bound to. It passes that entry's value and key to the
 * EntryClickListener, and does nothing when the listener is null.
 */
package com.branezo.inky_secure.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.branezo.inky_secure.R;

import java.util.List;
import java.util.Map;

public class IconListAdapter2 extends ArrayAdapter<Map.Entry<String, Integer>> {

    Context context;
    LayoutInflater inflater;
    EntryClickListener listener;

    public IconListAdapter2(Context context, int resource, List<Map.Entry<String, Integer>> objects, EntryClickListener listener) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_icon_list, null);
            ImageView view = (ImageView) convertView.findViewById(R.id.icon);
            IconViewHolder2 tag = new IconViewHolder2(this);
            tag.icon = view;
            // The selected indicator is made visible once at inflation and nothing here changes it
            // per entry, so every row shows it.
            convertView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            convertView.setTag(tag);
            view.setTag(tag);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IconViewHolder2 viewHolder = (IconViewHolder2) v.getTag();
                    if (listener != null) {
                        listener.onEntryClicked(viewHolder.entry.getValue(), viewHolder.entry.getKey());
                    }
                }
            });
        }
        IconViewHolder2 holder = (IconViewHolder2) convertView.getTag();
        // The click handler reads this field, so a click on a recycled row reports the entry it
        // now shows.
        holder.entry = getItem(position);
        holder.icon.setImageResource(holder.entry.getValue());
        return convertView;
    }
}
