/*
 * Binds string-to-integer entries to icon cells in a list or grid. Each cell shows its check mark
 * and paints the icon with the entry's integer value as a background color. A tap passes that
 * value and the entry's key to the listener. Cells are recycled, and each keeps an IconViewHolder
 * as the tag of both the cell and its icon view, so a tap reports the entry bound to the cell at
 * that moment.
 */
package com.branezo.inky_secure.discovery;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.branezo.inky_secure.R;

import java.util.List;
import java.util.Map;

////////////////////////////////////////////////////////////////////////

// A list adapter showing colored icon cells that report clicks to a listener
public class IconListAdapter extends ArrayAdapter<Map.Entry<String, Integer>> {
    private Context context;
    private LayoutInflater inflater;
    IconClickListener listener;

    public IconListAdapter(Context context, int resource, List<Map.Entry<String, Integer>> objects,
                           IconClickListener listener) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconViewHolder holder;
        // Create the cell and its holder on first use
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_icon_cell, null);
            convertView.findViewById(R.id.iv_check).setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_server);
            holder = new IconViewHolder(this);
            holder.iconView = iconView;
            convertView.setTag(holder);
            // The icon view carries the holder too, so the click handler can reach it from the
            // tapped view alone.
            iconView.setTag(holder);
            iconView.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            IconViewHolder completeHolder = ((IconViewHolder)view.getTag());
                            if (listener != null) {
                                if (completeHolder == null)
                                    Log.e("View Holder", "Is Null");
                                else if (completeHolder.entry == null)
                                    Log.e("Entry is", "Null");
                                else
                                    listener.onIconClicked(completeHolder.entry.getValue(), completeHolder.entry.getKey());
                            }
                        }
                    }
            );
        }
        holder = (IconViewHolder) convertView.getTag();
        // The entry is replaced on every bind, so a recycled cell's click reports its current
        // item, not the one it was first built for.
        holder.entry = getItem(position);
        // The entry's integer is used directly as a color value.
        holder.iconView.setBackgroundColor(holder.entry.getValue());
        return convertView;
    }
}
