/*
 * Click handler for an ExpandableFragment header that flips the content area between shown and
 * hidden, swaps the expand/collapse button image, and notifies the fragment's listener.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.ImageView;

import com.branezo.inky_secure.R;

class ExpandableHeaderClickListener implements View.OnClickListener {
    final ExpandableFragment fragment;
    final ImageView iconView;

    ExpandableHeaderClickListener(ExpandableFragment fragment, ImageView iconView) {
        this.fragment = fragment;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        // Anything not VISIBLE, including INVISIBLE, counts as collapsed and gets expanded.
        if (this.fragment.contentLayout.getVisibility() != View.VISIBLE) {
            this.fragment.contentLayout.setVisibility(View.VISIBLE);
            this.iconView.setImageResource(R.drawable.collapse_bttn);

            // The listener fires only on expanding, never on collapse.
            if (this.fragment.listener != null) {
                this.fragment.listener.accept(this.fragment.listenerData);
            }
        } else {
            this.fragment.contentLayout.setVisibility(View.GONE);
            this.iconView.setImageResource(R.drawable.expand_bttn);
        }
    }
}
