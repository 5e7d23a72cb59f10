/*
 * Binds ActionItem objects to list rows, each inflated from row_action and showing the item's icon
 * resource and label. Both constructors differ only in whether the item list is passed in, and
 * both take the layout inflater that getView uses from the given context.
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

import java.util.List;

public class ActionAdapter extends ArrayAdapter<ActionItem>
{
    Context context;
    LayoutInflater inflater;

    public ActionAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ActionAdapter(Context context, int resource,
            List<ActionItem> objects)
    {
        super(context, resource, objects);
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only a fresh row is inflated and has its TextView and ImageView looked up, once, into an
     * ActionViewHolder stored as the tag; a recycled convertView skips the lookups and only gets
     * the icon and text for this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ActionViewHolder viewHolder;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_action, parent, false);
            viewHolder = new ActionViewHolder(this);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        }

        ActionItem item = getItem(position);
        viewHolder = (ActionViewHolder) convertView.getTag();
        viewHolder.icon.setImageResource(item.iconRes);
        viewHolder.text.setText(item.label);

        return convertView;
    }

}
