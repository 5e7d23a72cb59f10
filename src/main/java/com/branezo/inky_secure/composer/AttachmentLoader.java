/*
 * Resolves a file or content URI to a display name, a size and a read-only descriptor on a
 * background thread. It then hands the descriptor to an AttachmentCopier, which writes it into the
 * app cache directory. Each failure along the way logs, reports one string resource through
 * AttachmentListener.onError and stops. Success reaches onAttachmentReady only through the
 * copier's callback, so it arrives on the copier thread, not on this thread or the UI thread.
 */
package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.R;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class that copies a content source URI to application private cache.
 */
public class AttachmentLoader extends Thread {
    private Context context;
    private Uri uri;
    AttachmentListener listener;

    public AttachmentLoader(Context context, Uri selectedUri, AttachmentListener l) {
        uri = selectedUri;
        listener = l;
        this.context = context;
    }

    @Override
    public void run() {
        String path = uri.getPath();
        long size = 0;
        String scheme = uri.getScheme();
        ParcelFileDescriptor pfd = null;

        String filename_ = null;

        // For file URIs the name is the last path segment and the size comes from File.length,
        // which gives 0 for a missing file; open then throws and the file error is reported.
        if ("file".equals(scheme)) {
            filename_ = uri.getLastPathSegment();
            try {
                File f = new File(path);
                size = f.length();
                pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (Exception ex) {
                Log.e("AttachmentList::onActivityResult", "File Content: " + ex.toString());
                if (listener != null)
                    listener.onError(R.string.attachment_error_file);
                return;
            }
        }
        else if ("content".equals(scheme)) {
            // For content URIs the name and size come from the provider's OpenableColumns in the
            // first row; if the cursor has no rows, both stay unset and the no-name check below
            // rejects the URI.
            Cursor cursor_ = context.getContentResolver().query(uri, null, null, null, null);
            if (null == cursor_) {
                Log.e("AttachmentList::onActivityResult", "Cursor is NULL");
                if (listener != null)
                    listener.onError(R.string.attachment_error_cursor);
                return;
            }

            final int nameIndex = cursor_.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            final int sizeIndex = cursor_.getColumnIndex(OpenableColumns.SIZE);
            if (cursor_.moveToFirst()) {
                filename_ = cursor_.getString(nameIndex);
                size = cursor_.getLong(sizeIndex);
            }
            cursor_.close();

            try {
                // Opened after the cursor is closed; a null result and a FileNotFoundException
                // each end the load with their own error string.
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    Log.e("AttachmentList::onActivityResult", "NULL PFD for " + filename_);
                    if (listener != null)
                        listener.onError(R.string.attachment_error_descriptor);
                    return;
                }
            }
            catch(FileNotFoundException ex) {
                Log.e("AttachmentList::onActivityResult", ex.toString());
                if (listener != null)
                    listener.onError(R.string.attachment_error_not_found);
                return;
            }
        }

        // Also catches URIs with any other scheme, which leave both the name and the descriptor
        // null.
        if (null == filename_) {
            Log.e("AttachmentList::onActivityResult", "NULL display name");
            if (pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException ex) {
                    Log.e("AttachmentList::onActivityResult", ex.toString());
                }
            }
            if (listener != null)
                listener.onError(R.string.attachment_error_no_name);
            return;
        }

        File f;
        try {
            // Keep only the last name component so the copy cannot leave the cache directory
            f = new File(context.getCacheDir(), new File(filename_).getName());
        }
        catch (Exception ex) {
            Log.e("AttachmentList::onActivityResult", "createTmpFile: " + ex.toString());
            if (listener != null)
                listener.onError(R.string.attachment_error_create);
            return;
        }

        // Final copies let the anonymous callback capture the file, name and size; the size
        // reported is the one read earlier, not the number of bytes actually copied.
        final File ff = f;
        final String fn = filename_;
        final long sz = size;
        final AttachmentCopier copier = new AttachmentCopier(pfd, ff, new CopyCallback() {
            @Override
            public void onCopyDone() {
                if (listener != null)
                    listener.onAttachmentReady(ff, fn, sz);
            }
        });

        copier.start();
    }
}
