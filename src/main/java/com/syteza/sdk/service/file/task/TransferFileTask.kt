/*
 * Describes a file transfer request as URIs plus three integer flags: notification style, transfer
 * way and follow-up action. The private constructor limits callers to the three presets in the
 * companion, and toBundle writes only the flags under the Keys names, leaving the URI list on the
 * object.
 */
package com.syteza.sdk.service.file.task

import android.net.Uri
import android.os.Bundle

class TransferFileTask private constructor(
    val uris: List<Uri>,
    val notificationStyle: Int = NotificationStyles.NORMAL,
    val transferWay: Int = TransferWay.NORMAL,
    val action: Int = Actions.NONE,
) : TransferTask {

    companion object {

        @JvmStatic
        fun drag(uris: List<Uri>): TransferTask {
            return TransferFileTask(uris)
        }

        @JvmStatic
        fun open(uris: List<Uri>): TransferTask {
            // Open preset: a silent transfer that opens the files afterwards, with the normal
            // notification.
            return TransferFileTask(uris, transferWay = TransferWay.SILENT, action = Actions.OPEN)
        }

        @JvmStatic
        fun gestureSend(uris: List<Uri>): TransferFileTask {
            // Like open but with a progress notification, and it returns the concrete type, unlike
            // the other two factories.
            return TransferFileTask(uris, notificationStyle = NotificationStyles.PROGRESS, transferWay = TransferWay.SILENT, action = Actions.OPEN)
        }
    }

    override fun toBundle(): Bundle {
        return Bundle().apply {
            putInt(Keys.KEY_NOTIFICATION_STYLE, notificationStyle)
            putInt(Keys.KEY_TRANSFER_WAY, transferWay)
            putInt(Keys.KEY_ACTION, action)
        }
    }

    object Keys {
        const val KEY_NOTIFICATION_STYLE = "notification_style"
        const val KEY_TRANSFER_WAY = "transfer_way"
        const val KEY_ACTION = "action"
    }

    object NotificationStyles {
        const val NORMAL = 0
        const val PROGRESS = 1
    }

    object TransferWay {
        const val NORMAL = 0
        const val SILENT = 1
    }

    object Actions {
        const val NONE = 0
        const val OPEN = 1
    }
}
