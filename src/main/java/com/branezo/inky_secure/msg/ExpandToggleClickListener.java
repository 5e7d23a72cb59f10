/*
 * Toggles an expandable section and reports the click. When built as expandable, each click flips
 * the container between visible and gone and swaps the arrow icon to match. Separately, when a
 * Place item was given and the fragment has an action listener, the stored group and child indexes
 * are passed on.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branezo.inky_secure.R;

class ExpandToggleClickListener implements View.OnClickListener {

    final MessageFragment owner;
    final boolean expanded;
    final LinearLayout container;
    final ImageView arrowIcon;
    final Place item;
    final int groupIndex, childIndex;

    ExpandToggleClickListener(MessageFragment owner, boolean expanded, LinearLayout container, ImageView arrowIcon, Place item, int groupIndex, int childIndex) {
        this.owner = owner;
        this.expanded = expanded;
        this.container = container;
        this.arrowIcon = arrowIcon;
        this.item = item;
        this.groupIndex = groupIndex;
        this.childIndex = childIndex;
    }

    @Override
    public void onClick(View view) {
        // When expanded is false, the container and arrow are left untouched.
        if (expanded) {
            // Any state other than VISIBLE, including INVISIBLE, counts as collapsed, so the click
            // opens the section and points the arrow down.
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                arrowIcon.setImageResource(R.drawable.ic_triangle_down);
            } else {
                container.setVisibility(View.GONE);
                arrowIcon.setImageResource(R.drawable.ic_triangle_right);
            }
        }
        // This runs whether or not the section was toggled. It needs both a non-null item and a
        // listener.
        if (item != null && owner.actionListener != null)
            owner.actionListener.onPositionsChanged(groupIndex, childIndex);
    }
}
