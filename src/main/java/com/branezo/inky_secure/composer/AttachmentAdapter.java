/*
 * Shows a list of attachments, one row each, with a file label and an icon that reflects the
 * attachment's state. Every row shares one row-click listener and one icon-click listener. Each
 * listener finds its row through the AttachmentViewHolder stored as the tag on both the row and
 * its icon. Clicks go through handleClick to the AttachmentClickListener given at construction,
 * and OUTGOING lists show fileName while INCOMING lists show filePath.
 */
package com.branezo.inky_secure.composer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.AttachmentState;

/**
 * Adapter class for holding file attachment data.  Either displays attachments for download,
 * or displays and manages the outgoing attachment queue
 */
public class AttachmentAdapter extends ArrayAdapter<Attachment> {

    private LayoutInflater inflater;
    /**
     * One instance serves all rows; it tells rows apart only by the holder tag on the clicked
     * view.
     */
    View.OnClickListener rowClickListener = new AttachmentRowClickListener(this);
    View.OnClickListener iconClickListener = new AttachmentIconClickListener(this);
    private AttachmentClickListener listener;
    AttachmentType type;

    /**
     * Icon tint for QUEUE_FOR_SEND; the other three handled states use defaultColor.
     */
    private int queuedColor;
    private int defaultColor;

    public AttachmentAdapter(Context context, AttachmentClickListener listener, AttachmentType type) {
        super(context, 0);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        queuedColor = context.getResources().getColor(R.color.accent);
        defaultColor = context.getResources().getColor(R.color.primary);
        this.listener = listener;
        this.type = type;
    }

    /**
     * iconClick is true from the icon listener and false from the row listener. holder.position is
     * whatever getView last bound, so after recycling it still names the row's current item.
     */
    final void handleClick(AttachmentViewHolder holder, boolean iconClick) {
        Attachment att = getItem(holder.position);
        // If the attachment is currently being downloaded, take no action
        if(att.adapter == AttachmentState.DOWNLOADING) return;

        // The icon/row flag arrives in the listener's isDownload parameter.
        listener.onAttachmentAction(holder.position, att, iconClick);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // Only freshly inflated rows get listeners and a holder. Recycled rows keep theirs and are
        // just rebound below.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.attachment_list_item, null);

            ImageView iconView = (ImageView) convertView.findViewById(R.id.lblIcon);
            iconView.setOnClickListener(iconClickListener);
            convertView.setOnClickListener(rowClickListener);
            AttachmentViewHolder tag = new AttachmentViewHolder(this);

            tag.nameView = (TextView) convertView.findViewById(R.id.lblText);
            tag.iconView = iconView;
            // The icon needs its own tag because an icon tap passes the icon view, not the row, to
            // the listener.
            iconView.setTag(tag);
            convertView.setTag(tag);
        }

        Attachment attachment = getItem(position);
        AttachmentViewHolder holder = (AttachmentViewHolder) convertView.getTag();
        if(this.type == AttachmentType.OUTGOING)
            holder.nameView.setText(attachment.fileName);
        else
            holder.nameView.setText(attachment.filePath);
        // Reset on every bind: a recycled row may have shown another position before.
        holder.position = position;

        // Each state sets both image and tint, so a recycled row never keeps the previous item's
        // icon for these states.
        switch(attachment.adapter) {
            case QUEUE_FOR_SEND:
                holder.iconView.setImageResource(R.drawable.ic_access_time_black_24dp);
                holder.iconView.setColorFilter(queuedColor);
                break;
            case READY_TO_GET:
                holder.iconView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                holder.iconView.setColorFilter(defaultColor);
                break;
            case DOWNLOADING:
                holder.iconView.setImageResource(R.drawable.ic_cloud_circle_black_24dp);
                holder.iconView.setColorFilter(defaultColor);
                break;
            case READY_TO_VIEW:
                holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
                holder.iconView.setColorFilter(defaultColor);
                break;
        }

        return convertView;
    }
}
