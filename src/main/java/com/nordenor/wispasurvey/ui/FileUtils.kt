package com.nordenor.wispasurvey.ui

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {
    /**
     * A new, empty image file in the app's pictures folder, as a content Uri of the manifest's
     * FileProvider (xml/file_paths), for the camera to write into.
     */
    fun createTempImageUri(context: Context): Uri? {
        // Null when external storage is not available, so callers must handle a null Uri.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // createTempFile adds a random part to the name, so two photos taken in the same second
        // still get separate files.
        val file = File.createTempFile("IMG_${stamp}_", ".jpg", dir)
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
