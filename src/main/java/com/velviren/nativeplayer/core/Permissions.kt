/*
 * Resolves the runtime permission names for the running Android version, checks them and lists
 * what is missing. Below API 33, audio and video both map to storage read access and notifications
 * need no permission.
 */
package com.velviren.nativeplayer.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object Permissions {
    /**
     * SharedPreferences file and key that record whether the first-launch request has happened.
     */
    private const val PREFS = "jplayer_ui"
    private const val KEY_ASKED = "permissions_requested_v1"

    fun audio(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    fun video(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    fun notifications(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null

    /**
     * distinct() collapses the shared storage permission below API 33, so it appears once.
     */
    fun all(): Array<String> = listOfNotNull(audio(), video(), notifications()).distinct().toTypedArray()

    fun hasAudio(context: Context): Boolean = granted(context, audio())

    fun hasVideo(context: Context): Boolean = granted(context, video())

    /**
     * Where this version has no notification permission, notifications count as granted.
     */
    fun hasNotifications(context: Context): Boolean = notifications()?.let { granted(context, it) } ?: true

    fun state(context: Context) = PermissionState(
        audio = hasAudio(context),
        video = hasVideo(context),
        notifications = hasNotifications(context)
    )

    fun missing(context: Context): Array<String> = all().filterNot { granted(context, it) }.toTypedArray()

    /**
     * Returns true only on the first call and records that, so call it just before actually
     * requesting.
     */
    fun shouldRequestOnFirstLaunch(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_ASKED, false)) return false
        preferences.edit().putBoolean(KEY_ASKED, true).apply()
        return true
    }

    fun openAppSettings(context: Context) {
        // NEW_TASK lets this start from a non-activity context; a failure to open settings is
        // ignored.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
