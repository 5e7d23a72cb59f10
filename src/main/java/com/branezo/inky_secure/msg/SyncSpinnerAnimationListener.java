/*
 * Shows the activity's progress spinner with the syncing message when an animation ends, if the
 * message list is still busy.
 */
package com.branezo.inky_secure.msg;

import android.view.animation.Animation;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class SyncSpinnerAnimationListener implements Animation.AnimationListener {
    final MessageListFragment owner;
    SyncSpinnerAnimationListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Blank
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both must hold: the list is not idle and the fragment is active; otherwise the end
        // passes silently, and start and repeat never act.
        if (!owner.listIdle && owner.active) {
            AppHelper.showProgressSpinner(owner.getActivity());
            AppHelper.setProgressStatusMessage(owner.getActivity(), owner.getString(R.string.progress_syncing_message));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Blank
    }
}
