/*
 * Shows the send screen and closes it when its animation ends. The activity gets its view model
 * through a factory built from the intent's extras, resources, a sound player and an animator. It
 * then binds the name, the description and the animation progress to views.
 */
package com.syteza.lenovoone.ui

import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import com.syteza.lenovoone.ui.functional.observe
import com.syteza.lenovoone.ui.tool.LenovoOneUIUtil

class LenovoOneSendActivity : AppCompatActivity() {
    /**
     * The delegate is lazy, so the extras are read on first use in onCreate. The factory runs only
     * when no retained view model exists, so the sound and animation start once per view model.
     */
    private val mViewModel by viewModels<LenovoOneSendViewModel> {
        LenovoOneSendViewModelFactory(
            LenovoOneUIUtil.extras(intent),
            resources,
            LenovoOneSendSound(application),
            LenovoOneSendAnim()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lenovo_one_sned_activity)
        mViewModel.apply {
            this@LenovoOneSendActivity.observe(name) {
                findViewById<TextView>(R.id.pcNameTxt).text = it
            }
            this@LenovoOneSendActivity.observe(description) {
                findViewById<TextView>(R.id.descriptionTxt).text = it
            }
            this@LenovoOneSendActivity.observe(animProgress) {
                val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
                motionLayout.progress = it
                // Only progress of exactly 1f reports RESULT_OK and finishes; earlier values only
                // move the MotionLayout transition.
                if (it == 1f) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}
