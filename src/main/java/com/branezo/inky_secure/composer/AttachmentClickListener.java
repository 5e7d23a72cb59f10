/*
 * Receives attachment taps; the flag is true for icon taps.
 */
package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.msg.Attachment;

public interface AttachmentClickListener {
    void onAttachmentAction(int position, Attachment att, boolean isDownload);
}
