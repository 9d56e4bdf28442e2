package com.syteza.sdk.service.file

/**
 * Extensions (lower case) and top-level MIME types that SettingsConfig checks.
 */
internal val sApkExtensionList = setOf("apk")

internal val sOfficeExtensionList = setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx")

internal val sDocExtensionList = setOf("pdf", "txt")

internal val mediaMimeTypeList = setOf("image", "video", "audio")
