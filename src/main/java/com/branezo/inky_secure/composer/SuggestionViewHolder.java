/*
 * Views of one suggestion row, kept as the row tag for reuse.
 */
package com.branezo.inky_secure.composer;

import android.widget.LinearLayout;
import android.widget.TextView;

final class SuggestionViewHolder {
    final SuggestionAdapter adapter;
    TextView addressView;
    TextView labelView;
    LinearLayout container;

    SuggestionViewHolder(SuggestionAdapter a) { adapter = a; }
}
