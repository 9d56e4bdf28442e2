package com.syteza.sdk.service.file.task

import android.os.Bundle

/**
 * A request for the transfer service; toBundle() gives the options sent with it.
 */
interface TransferTask {
    fun toBundle(): Bundle
}
