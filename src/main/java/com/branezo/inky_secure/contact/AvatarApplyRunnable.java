/*
 * Puts a loaded avatar bitmap on the fragment's avatar view. AvatarLoadedCallback posts this
 * runnable to a Handler.
 */
package com.branezo.inky_secure.contact;

import android.graphics.Bitmap;
import android.graphics.Color;

class AvatarApplyRunnable implements Runnable {
    final AvatarLoadedCallback owner;
    final Bitmap bitmap;

    AvatarApplyRunnable(AvatarLoadedCallback cb, Bitmap bmp) {
        owner = cb;
        bitmap = bmp;
    }

    @Override
    public void run() {
        // A null bitmap leaves the current image. The fully transparent filter replaces the
        // translucent tint that updateAvatar sets for letter placeholders.
        if(bitmap != null) {
            owner.fragment.avatar.setImageBitmap(bitmap);

            owner.fragment.avatar.setColorFilter(
                    Color.argb(0, 0, 0, 0));
        }
    }
}
