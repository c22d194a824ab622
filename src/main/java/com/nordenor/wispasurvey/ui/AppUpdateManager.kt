package com.nordenor.wispasurvey.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

object AppUpdateManager {
    // The system property "wispa.version.url" points the check at another server (runs and tests).
    private val VERSION_URL = System.getProperty("wispa.version.url") ?: "https://app-host.example/assets/version.txt"
    const val APK_URL = "https://app-host.example/assets/app-debug.apk"

    // Checks the server. Returns version code if update found, null otherwise.
    suspend fun checkUpdateAvailable(context: Context): Int? = withContext(Dispatchers.IO) {
        // Network errors and unreachable hosts are caught below and end in null.
        try {
            val url = URL(VERSION_URL)
            // We read the text file which contains just the number (e.g., "7")
            val serverVersionText = url.readText().trim()
            // Any non-numeric reply counts as no update.
            val serverVersion = serverVersionText.toIntOrNull() ?: return@withContext null

            val currentVersion = getLocalVersionCode(context)

            // Server "7" against installed 6 returns 7. An equal or lower server number returns
            // null.
            if (serverVersion > currentVersion) {
                return@withContext serverVersion // Return the new version number
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If offline or on error, report no update
        }
        null // No update found
    }

    // Gets the current installed version as display text
    fun getAppVersionInfo(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            // longVersionCode exists from API 28. Older releases only expose the int versionCode.
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            "Version $versionName ($versionCode)"
        } catch (e: Exception) {
            "Version Unknown"
        }
    }

    /**
     * Falls back to 0, so any positive server number then reads as an update.
     */
    private fun getLocalVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) { 0L }
    }
}
