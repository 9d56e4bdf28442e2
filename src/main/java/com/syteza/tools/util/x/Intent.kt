/*
 * Checks whether the intent resolves to a service through the PackageManager, logging and
 * returning the result.
 */
package com.syteza.tools.util.x

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

/**
 * target 是否存在
 */
fun Intent.targetExist(context: Context): Boolean {
    // Only services are looked up; null from resolveService means no service matched.
    val exist = context.packageManager.resolveService(this, PackageManager.MATCH_ALL) != null
    Log.i("zui-tools", "target exist: $exist")
    return exist
}
