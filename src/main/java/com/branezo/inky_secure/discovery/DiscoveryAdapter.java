/*
 * Binds each DiscoveredServer to a row of listitem_settings_accounts and caches that row's views
 * in a DiscoveryViewHolder, so recycled rows skip the view lookups. The row's two icons are tinted
 * from the client and server test results. Its action button offers a test, shows the server's
 * quality message, or is hidden while answers are pending. Pressing the button marks the server
 * pending, calls submitAnswers(false) and then notifyDataSetChanged, so getView redraws the row in
 * its pending state.
 */
package com.branezo.inky_secure.discovery;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.List;

public class DiscoveryAdapter extends ArrayAdapter<DiscoveredServer> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The colours are resolved once in the constructor rather than on every bind. defaultColor
     * tints an icon whose result is anything other than GOOD, POOR or FAIL, including a null
     * result, because the constant-first equals calls return false for null.
     */
    private int defaultColor;
    private int goodColor;
    private int poorColor;
    private int failColor;
    private int actionTextColor;

    public DiscoveryAdapter(Context context, int resource, List<DiscoveredServer> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        defaultColor = resources.getColor(R.color.gray);
        goodColor = resources.getColor(R.color.green);
        poorColor = resources.getColor(R.color.orange);
        failColor = resources.getColor(R.color.red);
        actionTextColor = resources.getColor(R.color.gray_dark);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Becomes true only when the server-side result is GOOD or POOR, and the badge decision at
        // the end of getView reads it.
        boolean serverRated = false;
        final DiscoveredServer server = getItem(position);
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the row's layout params resolve against
            // the list while the list itself adds the row.
            convertView = inflater.inflate(R.layout.listitem_settings_accounts, parent, false);
            DiscoveryViewHolder tag = new DiscoveryViewHolder(this);
            tag.titleView = (TextView) convertView.findViewById(R.id.tQuality);
            tag.leftIcon = (ImageView) convertView.findViewById(R.id.FromImage);
            tag.rightIcon = (ImageView) convertView.findViewById(R.id.ToImage);
            tag.actionButton = (TextView) convertView.findViewById(R.id.serverRateAction);
            tag.badge = convertView.findViewById(R.id.pendingIcon);
            convertView.setTag(tag);
            // The listener is attached once per inflated row, and the server it acts on is read
            // from the button's tag, so it needs no per-bind setup.
            tag.actionButton.setOnClickListener(actionListener);
        }
        DiscoveryViewHolder holder = (DiscoveryViewHolder) convertView.getTag();
        // The tag is reset on every bind; otherwise a recycled row's button would hand the
        // previous position's server to actionListener.
        holder.actionButton.setTag(server);

        holder.titleView.setText(server.port);
        // The right icon follows the client result and the left icon the server result. Each chain
        // ends in defaultColor, so a recycled row never keeps the previous server's tint.
        if ("GOOD".equals(server.clientSettings.result)) {
            holder.rightIcon.setColorFilter(goodColor);
        } else if ("POOR".equals(server.clientSettings.result)) {
            holder.rightIcon.setColorFilter(poorColor);
        } else if ("FAIL".equals(server.clientSettings.result)) {
            holder.rightIcon.setColorFilter(failColor);
        } else {
            holder.rightIcon.setColorFilter(defaultColor);
        }
        if ("GOOD".equals(server.serverSettings.result)) {
            holder.leftIcon.setColorFilter(goodColor);
        } else if ("POOR".equals(server.serverSettings.result)) {
            holder.leftIcon.setColorFilter(poorColor);
        } else if ("FAIL".equals(server.serverSettings.result)) {
            holder.leftIcon.setColorFilter(failColor);
        } else {
            holder.leftIcon.setColorFilter(defaultColor);
        }
        // While answers are pending, the button is hidden and disabled whether or not the server
        // is verified. Otherwise it is reset to the enabled test prompt in actionTextColor.
        if (server.answersPending && !server.verified) {
            holder.actionButton.setVisibility(View.INVISIBLE);
            holder.actionButton.setEnabled(false);
        } else if (server.answersPending) {
            holder.actionButton.setVisibility(View.INVISIBLE);
            holder.actionButton.setEnabled(false);
        } else {
            holder.actionButton.setText(R.string.label_server_quality_conduct_test);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setTextColor(actionTextColor);
            holder.actionButton.setEnabled(true);
        }

        // This block runs after the one above and overrides its text and colour. A GOOD or POOR
        // server result shows the quality message in goodColor; failing that, a GOOD client result
        // shows it in poorColor. Only visibility is set here, not enabled, so a pending server
        // rated GOOD shows a visible button that stays disabled.
        if ("GOOD".equals(server.serverSettings.result) || ("POOR".equals(server.serverSettings.result))) {
            serverRated = true;
            holder.actionButton.setText(server.getQualityMessageId());
            holder.actionButton.setTextColor(goodColor);
            holder.actionButton.setVisibility(View.VISIBLE);
        } else if ("GOOD".equals(server.clientSettings.result)) {
            holder.actionButton.setText(server.getQualityMessageId());
            holder.actionButton.setTextColor(poorColor);
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        // The pending badge is hidden when no answers are pending or both sides are already rated well
        boolean showBadge = server.answersPending;
        // With answers pending, a GOOD client and a POOR server give serverRated true, so the
        // badge is hidden. A GOOD client and a FAIL server leave the badge showing.
        if ("GOOD".equals(server.clientSettings.result) && serverRated) {
            showBadge = false;
        }
        holder.badge.setVisibility(showBadge ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }


    /**
     * One listener is shared by every row. answersPending is set before the redraw, so getView
     * immediately takes its pending branches for that server.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscoveredServer server = (DiscoveredServer) v.getTag();
            server.answersPending = true;
            server.submitAnswers(false);
            notifyDataSetChanged();
        }
    };
}
