/*
 * Holds the send screen's state and starts its effects. On creation it publishes the target name
 * and a file-count description, starts the animation, and plays the sound. Animation progress
 * streams into animProgress, and onCleared stops both effects.
 */
package com.syteza.lenovoone.ui

import android.content.res.Resources
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syteza.lenovoone.ui.tool.Extras

class LenovoOneSendViewModel(
    private val mExtras: Extras,
    private val mResources: Resources,
    private val mLenovoOneSendSound: LenovoOneSendSound,
    private val mLenovoOneSendAnim: LenovoOneSendAnim,
        ) : ViewModel() {
    private val _animProgress = MutableLiveData<Float>()
    val animProgress: LiveData<Float> = _animProgress
    private val _name = MutableLiveData<String>()
    val name: LiveData<String> = _name
    private val _description = MutableLiveData<String>()
    val description: LiveData<String> = _description

    init {
        Log.d("devtag", "${mExtras.uris?.size}")
        _name.postValue(mExtras.name)
        // The number of URIs is formatted into the string resource, and a null list counts as 0
        // files.
        _description.postValue(
            mResources.getString(
                R.string.files_description, mExtras.uris?.size?: 0
            )
        )
        mLenovoOneSendAnim.play {
            // Each animation frame posts its fraction, so the observing activity moves its layout
            // and finishes when the value reaches 1f.
            _animProgress.postValue(it)
        }
        mLenovoOneSendSound.play()
    }

    override fun onCleared() {
        super.onCleared()
        mLenovoOneSendAnim.clear()
        mLenovoOneSendSound.clear()
    }
}
