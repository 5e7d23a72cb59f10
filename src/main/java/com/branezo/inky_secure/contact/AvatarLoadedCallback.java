/*
 * Receives an avatar bitmap from the loader and posts an AvatarApplyRunnable to the given Handler,
 * so the view changes on that Handler's thread.
 */
package com.branezo.inky_secure.contact;

import android.graphics.Bitmap;
import android.os.Handler;

import com.branezo.inky_secure.AvatarCallback;

class AvatarLoadedCallback implements AvatarCallback {
    final ContactFragment fragment;
    final Handler handler;

    AvatarLoadedCallback(ContactFragment f, Handler h) {
        fragment = f;
        handler = h;
    }

    @Override
    public void onAvatarLoaded(final Bitmap result) {
        handler.post(new AvatarApplyRunnable(this, result));
    }
}
