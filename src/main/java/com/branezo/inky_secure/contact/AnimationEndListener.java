/*
 * Reloads the contact into its fragment when a transition animation ends, unless the fragment is
 * paused, so the views fill in after the transition.
 */
package com.branezo.inky_secure.contact;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {
    final ContactFragment fragment;

    AnimationEndListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(!fragment.paused)
            fragment.reloadContact();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}
