/*
 * Adapts a list of OptionItem objects for a spinner, drawing each closed row from the given layout
 * with the item's text. The constructor counts the items that start out checked. getView reuses or
 * inflates a row and fills its name view. Drop-down rows still come from ArrayAdapter, which also
 * receives any drop-down resource set here.
 */
package com.branezo.inky_secure.helper;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.List;

public class SpinnerKeyAdapter extends ArrayAdapter<OptionItem> {
    private Context context;
    private int resourceId;
    private LayoutInflater inflater;
    public boolean enabled = true;
    private int selectedCount;
    private int dropDownResource;

    public SpinnerKeyAdapter(Context context, int resId, List<OptionItem> list) {
        super(context, resId, list);
        this.context = context;
        this.resourceId = resId;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Counted once, at construction, from the initial list.
        for (OptionItem item : list)
            if (item.checked)
                selectedCount++;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            OptionItem item = getItem(position);
            // A null item gets null back instead of a row.
            if (item == null) {
                Log.e("SpinnerKeyAdapter::getView", "Null adapter item at position: " + position);
                return null;
            }

            // Reuses the recycled row when one is given; otherwise it inflates resourceId without
            // a parent.
            view = (convertView == null ? inflater.inflate(resourceId, null) : convertView);
            if (view == null) {
                Log.e("SpinnerKeyAdapter::getView", "Invalid view");
                return null;
            }
            TextView textView = (TextView) view.findViewById(R.id.item_name_view);
            if (textView != null)
                textView.setText(item.toString());

            return view;
        } catch (Exception ex) {
            // After an exception, the error is logged and whatever view was reached is returned,
            // possibly without its text filled in.
            Log.e("SpinnerKeyAdapter::getView", "EXC at posn: " + position + " : " + ex.toString());
        }

        return view;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        dropDownResource = resource;
    }
}
