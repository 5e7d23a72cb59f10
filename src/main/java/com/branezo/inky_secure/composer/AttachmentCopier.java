/*
 * Copies every byte readable from a ParcelFileDescriptor into a target File on its own thread,
 * then notifies a CopyCallback. The loader builds it with an open descriptor and a cache file and
 * calls start(). From then on run() owns the descriptor and closes it, along with both streams,
 * whether the copy succeeds or fails.
 */
package com.branezo.inky_secure.composer;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that copies an attachment from ParcelFileDescriptor to the private cache.
 */
class AttachmentCopier extends Thread implements Runnable {
    private ParcelFileDescriptor descriptor;
    private CopyCallback callback;
    private File file;

    public AttachmentCopier(ParcelFileDescriptor pfd, File f, CopyCallback cb) {
        descriptor = pfd;
        file = f;
        callback = cb;
    }

    @Override
    public void run() {
        InputStream input = null;
        OutputStream output = null;
        try {
            FileDescriptor fd = descriptor.getFileDescriptor();
            // Copies in 1 KB chunks; read returns -1 only at end of stream, and a short read
            // writes just the bytes it returned.
            byte[] buffer = new byte[1024];
            input = new FileInputStream(fd);
            output = new FileOutputStream(file);

            int size;
            while ((size = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, size);
            }

            input.close();
            output.close();
            descriptor.close();
        }
        catch (Exception ex) {
            Log.e("AttachmentList::CopyUtil::run", ex.toString());
        }
        finally {
            closeQuietly(input);
            closeQuietly(output);
            closeQuietly(descriptor);
        }

        // Reached after the finally block even when the copy threw, so the callback tells only
        // that the thread finished, not that the file is complete.
        if (callback != null)
            callback.onCopyDone();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
