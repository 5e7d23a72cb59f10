/*
 * Loads one avatar for one URL on a worker thread and hands the bitmap to its callback. Under a
 * class-wide lock, UrlCache.cachedFileNames marks the URLs whose load is in progress, and a second
 * loader for the same URL only queues its callback in manager.pendingCallbacks. The first loader
 * tries the disk cache named by manager.diskIndex, then the network. Whatever the outcome, it
 * calls its own callback, clears the mark and passes the same result, possibly null, to
 * notifyCallbacks.
 */
package com.branezo.inky_secure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

class BackgroundLoader implements Runnable {
    final UrlCache manager;
    String url = null;
    AvatarCallback callback = null;

    BackgroundLoader(UrlCache manager, String url, AvatarCallback callback) {
        this.manager = manager;
        this.url = url;
        this.callback = callback;
        Log.d("BackgroundLoader", "Created");
    }

    @Override
    public void run() {
        // Checking and adding the mark in one locked block stops two loaders from both seeing the
        // URL as idle and downloading it twice.
        synchronized (BackgroundLoader.class) {
            if (UrlCache.cachedFileNames.contains(url)) {
                // A loader is already running
                ArrayList<AvatarCallback> callbacks;
                if (manager.pendingCallbacks.containsKey(url)) {
                    callbacks = manager.pendingCallbacks.get(url);
                }
                else {
                    callbacks = new ArrayList<AvatarCallback>();
                }
                callbacks.add(callback);
                // The list is put back every time so that a newly created list gets stored; an
                // existing list is simply the same object again.
                manager.pendingCallbacks.put(url, callbacks);
                return;
            }
            UrlCache.cachedFileNames.add(url);
        }
        {
            Bitmap bitmap = null;
            // A cache hit decodes the stored file and returns early. If the indexed file is
            // missing, the loader only drops the stale index entry and falls through to the
            // download below.
            if (manager.diskIndex.containsKey(url)) {
                String fileName = manager.diskIndex.get(url);
                try {
                    File file = new File(UrlCache.appContext.getCacheDir(), fileName);
                    if (file.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream stream = new FileInputStream(file);
                        try {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                        finally {
                            stream.close();
                        }
                        manager.memoryBitmaps.put(url, bitmap);
                        Log.d("BackgroundLoader", "Sending cached file bitmap");
                        callback.onAvatarLoaded(bitmap);
                        // Clearing the mark and notifying inside one locked block means no other
                        // loader can queue a callback between the two steps.
                        synchronized (BackgroundLoader.class) {
                            UrlCache.cachedFileNames.remove(url);
                            manager.notifyCallbacks(url, bitmap);
                        }
                        return;
                    }
                    else {
                        manager.diskIndex.remove(url);
                        manager.writeIndex();
                    }
                }
                catch (Exception ex) {
                    Log.e("BackgroundLoader::run", ex.toString());
                    callback.onAvatarLoaded(null);
                    synchronized (BackgroundLoader.class) {
                        UrlCache.cachedFileNames.remove(url);
                        manager.notifyCallbacks(url, null);
                    }
                    return;
                }
            }
            try {
                Log.d("BackgroundLoader", "Loading avatar from URL");
                InputStream input = (new URL(url)).openConnection().getInputStream();
                try {
                    // Every downloaded avatar is scaled to 64 by 64 pixels before caching. A
                    // response that doesn't decode as an image hands null to the scaling call,
                    // which fails into the catch below.
                    bitmap = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeStream(input),
                            64, 64, true);
                }
                finally {
                    input.close();
                }

                // The bitmap is saved as JPEG at quality 85 in a new cache file, and the cache is
                // trimmed. Only then are the memory map and disk index updated and the index
                // written, so the index entry is recorded after its file exists.
                File output = manager.createTempCacheFile();
                FileOutputStream stream = new FileOutputStream(output);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.flush();
                stream.close();
                manager.trimCache();
                manager.memoryBitmaps.put(url, bitmap);
                manager.diskIndex.put(url, output.getName());
                manager.writeIndex();
                Log.d("BackgroundLoader", "Sending URL loaded avatar");
                callback.onAvatarLoaded(bitmap);
                synchronized (BackgroundLoader.class) {
                    UrlCache.cachedFileNames.remove(url);
                    manager.notifyCallbacks(url, bitmap);
                }
            }
            catch (Exception ex) {
                // Any failure in download, decode or file writing reports null to this callback
                // and passes null to notifyCallbacks.
                Log.e("BackgroundLoader::run", ex.toString());
                Log.d("BackgroundLoader", "Some error occurred");
                callback.onAvatarLoaded(null);
                synchronized (BackgroundLoader.class) {
                    UrlCache.cachedFileNames.remove(url);
                    manager.notifyCallbacks(url, null);
                }
            }
        }
    }
}
