/*
 * Drives a one-second ValueAnimator from 0 to 1 and passes each frame's animated fraction to the
 * callback. clear cancels the animator that play stored.
 */
package com.syteza.lenovoone.ui

import android.animation.Animator
import android.animation.ValueAnimator

class LenovoOneSendAnim {
    private lateinit var mAnimator: Animator
    fun play(cb: (Float) -> Unit) {
        mAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            addUpdateListener {
                cb(it.animatedFraction)
            }
        }
        mAnimator.start()
    }

    fun clear() {
        mAnimator.cancel()
    }

}
