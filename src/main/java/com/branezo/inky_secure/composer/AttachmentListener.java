/*
 * Receives the outcome of an attachment load: a cached file, or an error string resource.
 */
package com.branezo.inky_secure.composer;

import java.io.File;

public interface AttachmentListener {
    void onAttachmentReady(File f, String filename, long size);

    void onError(int resourceStringId);
}
