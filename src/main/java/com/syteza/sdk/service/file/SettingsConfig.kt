package com.syteza.sdk.service.file

import android.content.ContentResolver
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.File
import java.util.Locale

class SettingsConfig constructor(private val mContentResolver: ContentResolver) {

    /**
     * The file is opened remotely with Lenovo ONE when its extension is non-empty and not an apk,
     * and either document remote opening is on and it is a document,
     * or media remote opening is on and it is a media file.
     *
     * @param path file path will be opened
     * @return if return true open remotely with Lenovo ONE else open local with non-Lenovo ONE
     */
    fun isOpenRemotely(path: String): Boolean {
        // Uri.fromFile percent-encodes the path, so the extension parser sees a plain URI string.
        val uri = Uri.fromFile(File(path));
        return isOpenRemotely(uri)
    }

    fun isOpenRemotely(uri: Uri): Boolean {
        val docsOpenRemotely: Boolean
        val mediaOpenRemotely: Boolean
        // Lowercased so "PDF" and "pdf" match the same list entry.
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.getDefault())
        val value = if (isOpenDocsRemotely() && isDoc(extension)) {
            TRUE
        } else {
            FALSE
        };
        docsOpenRemotely = (value == TRUE)
        mediaOpenRemotely = (isOpenMediaRemotely() && isMedia(extension))
        val isOpenRemotely = (docsOpenRemotely || mediaOpenRemotely)
        // No extension means the file is never opened remotely, whatever the switches say.
        val isVisible = !TextUtils.isEmpty(extension)
        val isApk = isApk(extension);
        // APKs always stay local, even when a switch would otherwise send them remotely.
        val isOpenSpRemote = (!isApk && isOpenRemotely);
        return (isVisible && isOpenSpRemote)
    }

    private fun isApk(extension: String): Boolean {
        return sApkExtensionList.contains(extension);
    }

    private fun isDoc(extension: String): Boolean =
        sOfficeExtensionList.contains(extension) || sDocExtensionList.contains(extension)

    /**
     * Only the top-level MIME type decides, e.g. "video/mp4" checks "video"; an unknown extension
     * yields false.
     */
    private fun isMedia(extension: String): Boolean =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let {
            val types = it.split("/")
            // The return inside run leaves isMedia itself with false.
            if (types.size < 2) Log.e("LenovoOneSDK-File", "mime type error mimeType").run { return false }
            val (mimeType, suffix) = types
            return mediaMimeTypeList.contains(mimeType)
        } ?: Log.e("LenovoOneSDK-File", "mime type is null").run { return false }

    /**
     * open remote with Lenovo ONE switch is open
     * @return true return open with Lenovo ONE else local
     */
    fun isOpenMediaRemotely(): Boolean {
        // An absent setting reads as FALSE, and any value other than 1 also counts as off.
        val openMediaRemotely =
            Settings.System.getInt(mContentResolver, MEDIA_OPEN_REMOTE, FALSE)
        Log.d("LenovoOneSDK-File", "isOpenMediaRemotely = $openMediaRemotely")
        return (TRUE == openMediaRemotely)
    }

    fun isOpenDocsRemotely(): Boolean {
        val openDocsRemotely =
            Settings.System.getInt(mContentResolver, DOCS_OPEN_REMOTE, FALSE)
        Log.d("LenovoOneSDK-File", "isOpenDocsRemotely = $openDocsRemotely")
        return (TRUE == openDocsRemotely)
    }


    /**
     * Integer encodings used for the Settings.System switches.
     */
    companion object {
        private const val TRUE = 1;
        private const val FALSE = 0;

        private const val MEDIA_OPEN_REMOTE = "transfer_media_function"
        private const val DOCS_OPEN_REMOTE = "transfer_documents_function"

    }

}
