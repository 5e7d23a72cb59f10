/*
 * Fragment that shows an icon, a title and a subtitle. setContent stores the values and applies
 * them at once if the views already exist. onCreateView inflates the layout and applies whatever
 * was stored earlier, so setContent may be called before or after the view is created.
 */
package com.branezo.inky_secure.helper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;

public class StatusFragment extends Fragment {
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * -1 means no icon; any value of 0 or above is applied as a resource id.
     */
    private int iconRes = -1;
    private String title;
    private String subtitle;

    /**
     * Skips null text and negative icon ids, so those leave the current view content unchanged.
     */
    private void updateViews() {
        if (iconView != null && iconRes >= 0)
            iconView.setImageResource(iconRes);
        if (titleView != null && title != null)
            titleView.setText(title);
        if (subtitleView != null && subtitle != null)
            subtitleView.setText(subtitle);
    }

    public void setContent(int iconRes, String title, String subtitle) {
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.status_fragment, container, false);
        iconView = (ImageView) view.findViewById(R.id.status_icon_view);
        titleView = (TextView) view.findViewById(R.id.status_title_view);
        subtitleView = (TextView) view.findViewById(R.id.status_subtitle_view);
        updateViews();
        return view;
    }
}
