/*
 * Wraps a native core object identified by a long handle. The companion loads the library on
 * demand, creates handles through nativeCreate and declares the JNI functions. Each instance
 * method passes its stored handle to the matching native function and keeps no other state, so it
 * does not track whether destroy has already run. parseServerAddress reads the host and port from
 * a profile archive on the Kotlin side, without the native core.
 */
package com.kb12.vpn

import android.util.Log
import com.kb12.vpn.crypto.TarGz
import java.io.File

/**
 * Kotlin wrapper for the native Kb12VpnCore.
 * Provides typed access to the native lifecycle and the handshake.
 */
class Kb12VpnCore(val nativeHandle: Long) {
    companion object {
        private const val TAG = "Kb12VpnCore"

        /**
         * Not synchronized; the companion init, create and the instance init all call loadLibrary,
         * so whichever runs first loads the library and the others skip it.
         */
        private var loaded = false

        init {
            loadLibrary()
        }

        /**
         * Returns the raw handle from nativeCreate; the caller wraps it in a Kb12VpnCore to use
         * the instance methods.
         */
        fun create(profilePath: String): Long {
            loadLibrary()
            return nativeCreate(profilePath)
        }

        fun loadLibrary() {
            if (!loaded) {
                System.loadLibrary("kb12_core")
                loaded = true
            }
        }

        @JvmStatic
        fun parseServerAddress(profilePath: String): String =
            try {
                val cfg = TarGz.extractClientConfig(File(profilePath))
                val host = cfg.serverHost
                val hostPart = if (host.contains(':')) "[$host]" else host
                "$hostPart:${cfg.serverPort}"
            } catch (e: Exception) {
                Log.e(TAG, "parseServerAddress failed", e)
                ""
            }

        // Handshake result codes and key length.
        const val HS_OK = 0
        const val HS_ERR_IO = 2
        const val HS_ERR_LEN = 5
        const val HS_MASTER_KEY_LEN = 32

        // JNI bindings.
        external fun nativeCreate(profilePath: String): Long

        external fun nativeDestroy(handle: Long)

        external fun nativeConnect(
            handle: Long,
            tunFd: Int,
            controlFd: Int,
        ): Int

        external fun nativeStop(handle: Long)

        external fun nativeGetStatus(handle: Long): Int

        external fun nativeGetError(handle: Long): String

        external fun nativeSetCallbacks(
            handle: Long,
            callbacks: VpnCallbacks,
        )

        external fun nativeLoadKeyFromFile(
            path: String,
            outKey: ByteArray,
        ): Int

        external fun nativeSetParsedData(
            handle: Long,
            serverHost: String,
            serverPort: Int,
            desiredIp: String,
            desiredIp6: String,
            masterKey: ByteArray,
            defaultRoute: Int,
        )
    }

    /**
     * Makes sure the library is loaded even when the handle was obtained without calling create.
     */
    init {
        loadLibrary()
    }

    /**
     * Returns the native result unchanged; the Kotlin side does not interpret it.
     */
    fun connect(
        tunFd: Int,
        controlFd: Int,
    ): Int = nativeConnect(nativeHandle, tunFd, controlFd)

    fun stop() = nativeStop(nativeHandle)

    fun destroy() = nativeDestroy(nativeHandle)

    fun getStatus(): Int = nativeGetStatus(nativeHandle)

    fun getError(): String = nativeGetError(nativeHandle)

    fun setCallbacks(callbacks: VpnCallbacks) = nativeSetCallbacks(nativeHandle, callbacks)

    fun setParsedData(
        serverHost: String,
        serverPort: Int,
        desiredIp: String,
        desiredIp6: String,
        masterKey: ByteArray,
        defaultRoute: Boolean,
    ) = nativeSetParsedData(
        nativeHandle,
        serverHost,
        serverPort,
        desiredIp,
        desiredIp6,
        masterKey,
        if (defaultRoute) 1 else 0,
    )
}
