/*
 * Receives the loaded avatar bitmap, or null when loading failed.
 */
package com.branezo.inky_secure;

import android.graphics.Bitmap;

public interface AvatarCallback {
	void onAvatarLoaded(Bitmap bitmap);
}
