/*
 * Plays one sound effect. play builds a SoundPool limited to one stream and starts an asynchronous
 * load of the raw send resource. The sample is played from the load-complete callback, and clear
 * releases the pool.
 */
package com.syteza.lenovoone.ui

import android.app.Application
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

class LenovoOneSendSound(private val mApplication: Application) {
    private lateinit var mSoundPool: SoundPool

    companion object {
        private const val TAG = "LenovoOneUI"
    }

    fun play() {
        val audioAttributes: AudioAttributes = AudioAttributes
            .Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA).build()

        mSoundPool = SoundPool
            .Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(1).build()

        mSoundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
            if (status == 0) {
                Log.i(TAG, "load success")
                soundPool?.play(sampleId,
                    1f, 1f, 0, 0, 1f)
            } else {
                Log.i(TAG, "load failed")
            }
        }
        mSoundPool.load(mApplication, R.raw.send, 1)
    }

    fun clear() {
        mSoundPool.release()
    }
}
