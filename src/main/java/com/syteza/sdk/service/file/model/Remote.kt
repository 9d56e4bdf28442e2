/*
 * Describes a remote peer by a display name and a connection state (CONNECTION_DISCONNECT or
 * CONNECTION_CONNECT), built from a Bundle or as a nameless default.
 */
package com.syteza.sdk.service.file.model

import android.os.Bundle

data class Remote private constructor(val name: String, val connection: Int) {

    companion object {
        const val CONNECTION_DISCONNECT = 0
        const val CONNECTION_CONNECT = 1

        @JvmStatic
        fun fromBundle(connection: Int, bundle: Bundle?): Remote {
            if (bundle == null) return default(connection)
            // A missing "name" key gives an empty name, the same as a null bundle.
            val name = bundle.getString("name", "")
            return Remote(name, connection)
        }

        @JvmStatic
        fun default(connection: Int = CONNECTION_DISCONNECT): Remote {
            return Remote("", connection)
        }
    }
}
