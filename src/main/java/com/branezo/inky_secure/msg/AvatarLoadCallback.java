/*
 * Hands a loaded avatar bitmap to a message fragment by posting the work to the given handler,
 * whose thread then updates the avatar view and the stored copies.
 */
package com.branezo.inky_secure.msg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.branezo.inky_secure.AvatarCallback;

class AvatarLoadCallback implements AvatarCallback
{
    final MessageFragment fragment;
    final Handler handler;

    AvatarLoadCallback(MessageFragment mf, Handler h)
    {
        fragment = mf;
        handler = h;
    }

    @Override
    public void onAvatarLoaded(final Bitmap bitmap)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A null bitmap changes nothing, so the previous avatar stays in place.
                if(bitmap != null)
                {
                    fragment.avatarView.setImageBitmap(bitmap);
                    fragment.avatarView.setColorFilter(Color.argb(0, 0, 0, 0));
                    MsgFullHeader.setAvatarBitmap(bitmap);
                    fragment.avatarBitmap = bitmap;
                }
            }
        });
    }
}
