/*
 * Lets a lifecycle owner observe LiveData through a plain lambda, bound to that owner's lifecycle.
 */
package com.syteza.lenovoone.ui.functional

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LifecycleOwner.observe(liveData: LiveData<T>, cb: (T) -> Unit) {
    liveData.observe(this, Observer { cb(it) })
}
