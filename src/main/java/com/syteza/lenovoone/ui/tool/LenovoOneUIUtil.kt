/*
 * Packs the name, MIME types and URIs of an Extras into an Intent that opens
 * LenovoOneSendActivity, and reads them back under the same private keys, so the two methods must
 * keep those keys in step.
 */
package com.syteza.lenovoone.ui.tool

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.syteza.lenovoone.ui.LenovoOneSendActivity

object LenovoOneUIUtil {
    private const val KEY_NAME = "key_name"
    private const val KEY_MIME_TYPES = "key_mime_types"
    private const val KEY_URIS = "key_uris"

    @JvmStatic
    fun intent(context: Context, extras: Extras): Intent = Intent(context, LenovoOneSendActivity::class.java)
        .putExtras(Bundle().apply {
            putString(KEY_NAME, extras.name)
            putStringArray(KEY_MIME_TYPES, extras.mime)
            putStringArray(KEY_URIS, extras.uris)
        })

    @JvmStatic
    fun extras(intent: Intent): Extras {
        // A missing bundle or name falls back to an empty name, while missing arrays stay null.
        val name = intent.extras?.getString(KEY_NAME) ?: ""
        val mimeTypes = intent.extras?.getStringArray(KEY_MIME_TYPES)
        val uris = intent.extras?.getStringArray(KEY_URIS)

        return Extras(name, mimeTypes, uris)
    }
}
