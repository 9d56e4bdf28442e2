/*
 * Lets the framework build the view model with constructor arguments. create ignores modelClass
 * and returns a new view model from the four stored dependencies, cast to the requested type.
 */
package com.syteza.lenovoone.ui

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syteza.lenovoone.ui.tool.Extras

class LenovoOneSendViewModelFactory(
    private val mExtras: Extras,
    private val mResources: Resources,
    private val mLenovoOneSendSound: LenovoOneSendSound,
    private val mLenovoOneSendAnim: LenovoOneSendAnim
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LenovoOneSendViewModel(
            mExtras, mResources, mLenovoOneSendSound, mLenovoOneSendAnim
        ) as T
    }
}
