/*
 * Decides whether a pushed update message describes a build newer than the installed one and, if
 * so, posts a notification whose tap starts ApkDownloadService with the chosen URL, version and
 * checksum. handleApkUpdate drives the flow. It reads the data map and picks the ABI-specific URL
 * and checksum. It checks the offer against the installed package, by versionCode when one is
 * given and by versionName otherwise. Then it makes sure the channel exists before notifying. The
 * object keeps no mutable state, and its fixed channel and notification IDs make repeat calls
 * reuse one channel and replace one notification.
 */
package expo.modules.ekwenative

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Native APK update notifier — shows a system notification for an available update;
 * tapping it starts the download service.
 */
object UpdateNotifier {

    private const val TAG = "UpdateNotifier"

    const val CHANNEL_ID = "apk-updates"
    /**
     * With a fixed ID, a newer update notification replaces an older one instead of stacking.
     */
    const val NOTIFICATION_ID = 1001

    /**
     * Ensures the APK update notification channel exists (required for Android 8+).
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once, and later calls leave an existing channel
            // untouched.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "App updates",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "EKWE app update notifications"
                }
                nm.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Shows an update notification and starts the download when tapped.
     */
    fun handleApkUpdate(context: Context, data: Map<String, String>) {
        val version = data["version"].orEmpty()
        // A missing or blank version stops here without logging, and so does a missing download
        // URL two lines below.
        if (version.isBlank()) return

        // A non-numeric versionCode becomes null, which switches the newer-than-installed check to
        // version-name comparison.
        val versionCode = data["versionCode"]?.toIntOrNull()
        val downloadUrl = resolveAbiUrl(data) ?: return
        val checksum = resolveAbiChecksum(data)

        // Check if this version is newer than installed
        if (versionCode != null) {
            // Only a strictly greater code passes; for example, installed 42 with offered 42 is
            // skipped.
            if (versionCode <= currentVersionCode(context)) {
                Log.d(TAG, "Skipping $version: installed versionCode >= $versionCode")
                return
            }
        } else {
            val current = currentVersionName(context)
            // An unreadable installed name also suppresses the notification; for example,
            // installed "1.2.0" against offered "1.10" compares 2 with 10, gives a negative
            // result, and notifies.
            if (current == null || compareVersions(current, version) >= 0) {
                return
            }
        }

        // On Android 8+ a notification is posted to a channel, so the channel must exist before
        // notify.
        ensureChannel(context)

        // Tapping the notification body starts the download service
        val intent = Intent(context, ApkDownloadService::class.java).apply {
            putExtra("downloadUrl", downloadUrl)
            putExtra("version", version)
            if (versionCode != null) putExtra("versionCode", versionCode)
            if (checksum != null) putExtra("checksumSha256", checksum)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so a tap carries the latest URL and version.
        val pending = PendingIntent.getService(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        Log.d(TAG, "Notifying user about EKWE $version (${deviceAbi}, URL: $downloadUrl)")

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(notificationIcon(context))
            .setContentTitle("EKWE update available")
            .setContentText("Version $version is ready — tap to install")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /** Primary ABI of the device, defaulting to armeabi-v7a. */
    private val deviceAbi: String
        get() = Build.SUPPORTED_ABIS.firstOrNull() ?: "armeabi-v7a"

    /**
     * ABI-specific URL resolution.
     */
    private fun resolveAbiUrl(data: Map<String, String>): String? {
        // Lookup order is the device ABI key, then the armeabi-v7a key, then plain downloadUrl;
        // malformed JSON is logged and falls through to the plain key, e.g. an arm64-v8a device
        // given {"armeabi-v7a":"u1"} gets u1.
        data["downloadUrls"]?.takeIf { it.isNotBlank() }?.let { jsonStr ->
            try {
                val json = JSONObject(jsonStr)
                val abi = deviceAbi
                if (json.has(abi)) return json.getString(abi)
                if (json.has("armeabi-v7a")) return json.getString("armeabi-v7a")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse downloadUrls JSON, falling back to downloadUrl", e)
            }
        }
        return data["downloadUrl"]?.takeIf { it.isNotBlank() }
    }

    /**
     * ABI-specific checksum resolution.
     */
    private fun resolveAbiChecksum(data: Map<String, String>): String? {
        // Uses the same order as the URL lookup; a null result just leaves the checksum extra off
        // the intent.
        data["checksums"]?.takeIf { it.isNotBlank() }?.let { jsonStr ->
            try {
                val json = JSONObject(jsonStr)
                val abi = deviceAbi
                if (json.has(abi)) return json.getString(abi)
                if (json.has("armeabi-v7a")) return json.getString("armeabi-v7a")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse checksums JSON, falling back to checksumSha256", e)
            }
        }
        return data["checksumSha256"]?.takeIf { it.isNotBlank() }
    }

    /**
     * Best-effort notification icon.
     * Apps can override by providing drawable/notification_icon.
     */
    fun notificationIcon(context: Context): Int {
        val custom = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        // getIdentifier returns 0 when no such drawable exists, so the system info icon is used
        // instead.
        return if (custom != 0) custom else android.R.drawable.ic_dialog_info
    }

    private fun currentVersionName(context: Context): String? {
        return try {
            // versionName itself may be null, which handleApkUpdate treats the same as a missing
            // package.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    private fun currentVersionCode(context: Context): Long {
        // Unlike currentVersionName, a NameNotFoundException is not caught here.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /** Returns positive if [a] > [b] (dot-separated numeric version comparison) */
    fun compareVersions(a: String, b: String): Int {
        // Non-numeric segments count as 0, so "1.2-beta" parses as [1, 0].
        val aParts = a.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val bParts = b.trim().split(".").map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        val max = maxOf(aParts.size, bParts.size)
        for (i in 0 until max) {
            val lhs = aParts.getOrElse(i) { 0 }
            val rhs = bParts.getOrElse(i) { 0 }
            // Returns the raw difference of the first unequal segment, not just its sign.
            if (lhs != rhs) return lhs - rhs
        }
        return 0
    }
}
