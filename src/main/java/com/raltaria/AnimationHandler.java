/*
 * Drives ValueAnimator2 frames from a Handler, working on the pending, delayed, ready, active and
 * ending lists held by ValueAnimator2. Message 0 starts pending animators, or parks those with a
 * start delay, then falls through to frame processing. Message 1 processes one frame: it starts
 * delayed animators whose time has come and advances every active animator with a single shared
 * timestamp. It ends the animators that finished, then posts the next message 1 while active or
 * delayed work remains.
 */
package com.raltaria;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

class AnimationHandler extends Handler
{
    @Override
    public void handleMessage(Message msg)
    {
        ArrayList<ValueAnimator2> animations = ValueAnimator2.activeAnimations.get();
        ArrayList<ValueAnimator2> delayedAnims = ValueAnimator2.delayedAnimations.get();
        boolean callAgain = true;
        switch (msg.what) {
            case 0:
                ArrayList<ValueAnimator2> pendingAnimations = ValueAnimator2.pendingAnimations.get();
                // Checked before the pending animators are started, so it tells whether a frame
                // chain was already running.
                boolean isAnimating = animations.size() > 0 || delayedAnims.size() > 0;
                // Copies and clears before walking, so animators queued meanwhile are handled on
                // the next pass instead of changing the list being walked.
                while (pendingAnimations.size() > 0) {
                    ArrayList<ValueAnimator2> pendingCopy = (ArrayList<ValueAnimator2>) pendingAnimations.clone();
                    pendingAnimations.clear();
                    int count = pendingCopy.size();
                    for (int i = 0; i < count; ++i) {
                        ValueAnimator2 anim = pendingCopy.get(i);
                        // Zero delay starts at once; any other delay waits in the delayed list
                        // until shouldStart accepts the current time.
                        if (anim.startDelay == 0)
                        {
                            anim.startAnimation();
                        }
                        else
                        {
                            delayedAnims.add(anim);
                        }
                    }
                }
                // Frames are already being scheduled for running animations
                if (isAnimating) {
                    // Stops this message from starting a second chain of frame messages next to
                    // the one already running.
                    callAgain = false;
                }
                // fall through to process first frame of new animations
            case 1:
                // currentTime holds the common time for all animations processed
                // during this frame
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                ArrayList<ValueAnimator2> readyAnims = ValueAnimator2.readyAnimations.get();
                ArrayList<ValueAnimator2> endingAnims = ValueAnimator2.endingAnimations.get();
                int numDelayedAnims = delayedAnims.size();
                for (int i = 0; i < numDelayedAnims; ++i) {
                    ValueAnimator2 anim = delayedAnims.get(i);
                    if (anim.shouldStart(currentTime)) {
                        readyAnims.add(anim);
                    }
                }
                int numReadyAnims = readyAnims.size();
                if (numReadyAnims > 0) {
                    for (int i = 0; i < numReadyAnims; ++i) {
                        ValueAnimator2 anim = readyAnims.get(i);
                        anim.startAnimation();
                        anim.started = true;
                        // Removal happens from the separate ready list, so the delayed-list scan
                        // above was never disturbed by it.
                        delayedAnims.remove(anim);
                    }
                    readyAnims.clear();
                }
                int numAnims = animations.size();
                int i = 0;
                while (i < numAnims) {
                    ValueAnimator2 anim = animations.get(i);
                    // A true result queues the animator for ending, but endAnimation runs only
                    // after every active animator has had this frame.
                    if (anim.animateFrame(currentTime)) {
                        endingAnims.add(anim);
                    }
                    if (animations.size() == numAnims) {
                        ++i;
                    } else {
                        // An animation in the list ended during the frame processing.
                        // Adjust the list size and position accordingly
                        --numAnims;
                        endingAnims.remove(anim);
                    }
                }
                if (endingAnims.size() > 0) {
                    for (i = 0; i < endingAnims.size(); ++i) {
                        endingAnims.get(i).endAnimation();
                    }
                    endingAnims.clear();
                }

                // If there are still active or delayed animations, schedule the next frame message
                if (callAgain && (!animations.isEmpty() || !delayedAnims.isEmpty())) {
                    // The delay subtracts the time this frame took: with frameDelay 10 and 3 ms of
                    // work, the next frame is posted in 7 ms, never below 0.
                    sendEmptyMessageDelayed(1, Math.max(0, ValueAnimator2.frameDelay -
                        (AnimationUtils.currentAnimationTimeMillis() - currentTime)));
                }
                break;
        }
    }
}
