/*
 * Hosts the Qt user interface and gives static entry points for picking a profile archive,
 * connecting and disconnecting the VPN. Each entry point finds the live activity through the
 * shared instance field and runs its work on the UI thread. Results of the file picker and the VPN
 * consent dialog come back through onActivityResult, matched by request code. A picked file is
 * copied into a private profiles folder on a background thread, and its path goes to
 * nativeOnProfilePicked. A VPN start sends the profile path to Kb12VpnService, and startup
 * failures go to nativeOnVpnStatus.
 */
package com.kb12.vpn

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.kb12.vpn.vpn.Kb12VpnService
import org.qtproject.qt.android.bindings.QtActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Main Android Activity wrapping the Qt UI.
 *
 * Bridges between native code (JNI) and Android system services
 * (VpnService, file picker). The Activity owns the request-code state
 * needed for startActivityForResult.
 */
class Kb12Activity : QtActivity() {
    companion object {
        private const val TAG = "Kb12Activity"
        /**
         * These codes tell apart the results that arrive in onActivityResult; the notification
         * code is only passed to requestPermissions.
         */
        private const val REQUEST_PICK_PROFILE = 19218
        private const val REQUEST_VPN_PERMISSION = 19219
        private const val REQUEST_NOTIFICATIONS = 1001

        /**
         * Set in onCreate and cleared in onDestroy; while it is null, pickProfile and connectVpn
         * log an error and do nothing, and disconnectVpn returns silently.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: Kb12Activity? = null

        // Profile path saved while waiting for VPN permission grant.
        @Volatile
        private var pendingProfilePath: String? = null

        /** Opens the system file picker for .tar.gz profiles. */
        @JvmStatic
        fun pickProfile() {
            // The run block logs the error and then returns from pickProfile itself, not only from
            // the lambda.
            val a = instance ?: run {
                Log.e(TAG, "pickProfile: activity is not available")
                return
            }
            a.runOnUiThread {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // The wildcard type together with EXTRA_MIME_TYPES limits the picker to the
                    // listed types; octet-stream lets archives that a provider labels only as
                    // generic binary be chosen.
                    type = "*/*"
                    putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf(
                            "application/gzip",
                            "application/x-gzip",
                            "application/x-tar",
                            "application/octet-stream",
                        ),
                    )
                }
                a.startActivityForResult(intent, REQUEST_PICK_PROFILE)
            }
        }

        /** Starts the VPN connection, asking for VPN permission first if needed. */
        @JvmStatic
        fun connectVpn(profilePath: String) {
            val a = instance ?: run {
                Log.e(TAG, "connectVpn: activity is not available")
                return
            }
            a.runOnUiThread {
                // prepare returns null once the user has already granted VPN consent, so the
                // service starts at once; otherwise the returned intent opens the consent dialog.
                val prepareIntent = VpnService.prepare(a)
                if (prepareIntent != null) {
                    pendingProfilePath = profilePath
                    a.startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
                } else {
                    a.startVpnService(profilePath)
                }
            }
        }

        /** Disconnects the VPN. */
        @JvmStatic
        fun disconnectVpn() {
            // Sends the DISCONNECT action with startService rather than startForegroundService,
            // and reports nothing back to native code.
            val a = instance ?: return
            val intent = Intent(a, Kb12VpnService::class.java).apply {
                action = "com.kb12.vpn.action.DISCONNECT"
            }
            a.startService(intent)
        }

        // JNI: calls into native code.

        @JvmStatic
        external fun nativeOnProfilePicked(path: String)

        @JvmStatic
        external fun nativeOnVpnStatus(status: Int, message: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so entry points called while the Qt base class starts up
        // already find this activity.
        instance = this
        super.onCreate(savedInstanceState)
        requestAppPermissions()
    }

    override fun onDestroy() {
        // The identity check keeps a newer activity, registered in the meantime, from being
        // cleared when an older one is destroyed.
        if (instance === this) instance = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_PICK_PROFILE -> {
                // A cancelled pick or a result without a URI is ignored, and native code gets no
                // callback.
                if (resultCode == RESULT_OK && data != null) {
                    data.data?.let { uri ->
                        // Copy to internal storage on a background thread to avoid blocking UI.
                        Thread {
                            // On failure the problem is only logged. On success
                            // nativeOnProfilePicked runs on this background thread, not on the UI
                            // thread.
                            val path = copyProfileToInternalStorage(uri)
                            if (path != null) {
                                nativeOnProfilePicked(path)
                            } else {
                                Log.e(TAG, "Failed to import profile from $uri")
                            }
                        }.start()
                    }
                }
            }
            REQUEST_VPN_PERMISSION -> {
                // The path is read and cleared first, so it is used at most once; a refusal or a
                // missing path reports status 4 with a fixed message.
                val path = pendingProfilePath
                pendingProfilePath = null
                if (resultCode == RESULT_OK && path != null) {
                    startVpnService(path)
                } else {
                    nativeOnVpnStatus(4, "Ошибка: разрешение VPN не выдано")
                }
            }
        }
    }

    private fun startVpnService(profilePath: String) {
        val intent = Intent(this, Kb12VpnService::class.java).apply {
            action = "com.kb12.vpn.action.CONNECT"
            putExtra("com.kb12.vpn.extra.PROFILE_PATH", profilePath)
        }
        try {
            // ContextCompat uses startForegroundService where the platform needs it and
            // startService on older versions; any exception is reported as status 4 with its
            // message or a fallback text.
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            Log.e(TAG, "startVpnService failed", e)
            nativeOnVpnStatus(4, "Ошибка: ${e.message ?: "не удалось запустить VPN"}")
        }
    }

    /**
     * Copies the picked .tar.gz from the content URI to internal storage
     * and returns the absolute path of the copy.
     */
    private fun copyProfileToInternalStorage(uri: Uri): String? {
        // Example: a display name of "../x" becomes "x" and then "x.tar.gz"; "a.TGZ" is kept as it
        // is; a missing name, an empty one or ".." falls back to "profile.tar.gz".
        return try {
            val displayName = queryDisplayName(uri)
                ?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: "profile.tar.gz"
            val safeName = if (displayName.endsWith(".tar.gz", ignoreCase = true) ||
                displayName.endsWith(".tgz", ignoreCase = true)
            ) {
                displayName
            } else {
                "$displayName.tar.gz"
            }

            val profilesDir = File(filesDir, "profiles")
            // If the folder already exists, mkdirs is skipped; if it cannot be created, the method
            // returns null before anything is written.
            if (!profilesDir.exists() && !profilesDir.mkdirs()) {
                Log.e(TAG, "Cannot create profiles directory")
                return null
            }
            val outFile = File(profilesDir, safeName)
            // Compares canonical paths, so a name that still resolves outside the profiles folder
            // is rejected; a name that already exists there is overwritten, because
            // FileOutputStream truncates it.
            if (outFile.canonicalFile.parentFile != profilesDir.canonicalFile) {
                Log.e(TAG, "Profile name resolves outside profiles directory")
                return null
            }

            // A null stream from the resolver makes the method return null; use closes both
            // streams even if the copy throws.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return null

            outFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "copyProfileToInternalStorage failed", e)
            null
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // Asks for all columns and reads DISPLAY_NAME from the first row; a missing column, an
            // empty cursor or any exception gives null, and the caller then uses its default name.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun requestAppPermissions() {
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU), so on
        // older versions nothing is requested; the request does not wait for the user's answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS,
            )
        }
    }
}
