/*
 * Collapsible section fragment with a header (title, icon, expand button) and a content area that
 * always starts hidden. Title, icon and content views may be set before or after onCreateView: the
 * setters store the value and apply it at once only when the views already exist, and onCreateView
 * applies whatever was stored. Header clicks go to ExpandableHeaderClickListener, which toggles
 * contentLayout and calls listener on expand.
 */
package com.branezo.inky_secure.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class ExpandableFragment extends Fragment {
    /**
     * Package-visible so ExpandableHeaderClickListener can toggle it and read listener and
     * listenerData; null until onCreateView runs.
     */
    LinearLayout contentLayout;
    Callback listener;
    Object listenerData;

    private String title = "";
    private int iconRes = 0;
    /**
     * Every added content view stays here, so each new view hierarchy built by onCreateView gets
     * all of them again.
     */
    private ArrayList<View> pendingViews = new ArrayList<View>();
    private TextView titleView;
    private ImageView iconView;

    public void setIconResource(int resource) {
        this.iconRes = resource;

        if (iconView != null) {
            iconView.setImageResource(resource);
        }
    }

    public void setTitle(String newTitle) {
        title = newTitle;

        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    public void addContentView(View newView) {
        pendingViews.add(newView);

        if (contentLayout != null) {
            contentLayout.addView(newView);
        }
    }

    public void setListener(Callback listener, Object listenerData) {
        this.listener = listener;
        this.listenerData = listenerData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.expandable_fragment, container, false);

        contentLayout = (LinearLayout)v.findViewById(R.id.CollapsibleContainer);
        titleView = (TextView)v.findViewById(R.id.CollapsibleTitle);
        iconView = (ImageView)v.findViewById(R.id.ExpandIcon);

        titleView.setText(title);
        iconView.setImageResource(iconRes);
        // Each new view starts collapsed, whatever state an earlier view had.
        contentLayout.setVisibility(View.GONE);
        final ImageView icon = (ImageView)v.findViewById(R.id.ExpandButton);

        LinearLayout head = ((LinearLayout)v.findViewById(R.id.CollapsibleHeader));

        head.setOnClickListener(new ExpandableHeaderClickListener(this, icon));

        for (View entry : pendingViews) {
            // A view still attached to the previous hierarchy's container must be detached first,
            // since Android refuses to add a view that already has a parent.
            if (entry.getParent() instanceof ViewGroup) {
                ((ViewGroup) entry.getParent()).removeView(entry);
            }
            contentLayout.addView(entry);
        }

        return v;
    }
}
