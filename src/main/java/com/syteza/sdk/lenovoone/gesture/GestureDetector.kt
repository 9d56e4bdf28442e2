package com.syteza.sdk.lenovoone.gesture

import android.view.MotionEvent

/**
 * Recognises one gesture from the motion events it is fed and tells its listener when the
 * gesture is made.
 */
interface GestureDetector {

    fun interface OnTriggerListener {
        fun onTrigger()
    }

    fun handleMotion(event: MotionEvent): Boolean

    fun setOnTriggerListener(listener: OnTriggerListener)
}
