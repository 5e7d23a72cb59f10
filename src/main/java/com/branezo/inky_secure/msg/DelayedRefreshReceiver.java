/*
 * On a dismiss broadcast, schedules the selection of the current draft's UUID through the
 * fragment's action listener, half a second later on the main thread.
 */
package com.branezo.inky_secure.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

class DelayedRefreshReceiver extends BroadcastReceiver {

    final MessageFragment owner;

    DelayedRefreshReceiver(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action listener and a non-empty draft UUID are required, so the delayed task has a
        // listener to call and a UUID to pass.
        if (MessageFragment.DISMISS_ACTION.equals(intent.getAction()) && owner.actionListener != null && owner.draftUuid != null && !owner.draftUuid.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The task is posted to the main looper with a 500 ms delay, so it runs on the UI
            // thread.
            handler.postDelayed(new DelayedRefreshTask(this), 500);
        }
    }
}
