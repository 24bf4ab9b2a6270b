// Stand-in for kb12_core's VPN core behind Kb12VpnCore (a Robolectric shadow of its companion, where
// Kotlin puts the natives): a plain core per handle that checks what it is given, reports connected
// over the callbacks, holds until stopped and reports disconnected. It moves no packets.
package com.kb12.stubs

import com.kb12.vpn.VpnCallbacks
import com.kb12.vpn.crypto.SpillaNative
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.kb12.vpn.Kb12VpnCore\$Companion")
class ShadowKb12VpnCore {
    private class Core {
        var callbacks: VpnCallbacks? = null
        var server: String? = null
        @Volatile var status = 0
        @Volatile var error = ""
        val stopped = CountDownLatch(1)

        fun report(status: Int, message: String) {
            this.status = status
            callbacks?.onStatusChanged(status, message)
        }

        fun fail(code: Int, message: String): Int {
            error = message
            return code
        }
    }

    companion object {
        private val cores = ConcurrentHashMap<Long, Core>()
        private val nextHandle = AtomicLong(1)
    }

    private fun core(handle: Long) = cores[handle] ?: throw IllegalStateException("No core $handle")

    @Implementation
    fun nativeCreate(profilePath: String): Long = nextHandle.getAndIncrement().also { cores[it] = Core() }

    @Implementation
    fun nativeDestroy(handle: Long) {
        cores.remove(handle)?.stopped?.countDown()
    }

    @Implementation
    fun nativeSetCallbacks(handle: Long, callbacks: VpnCallbacks) {
        core(handle).callbacks = callbacks
    }

    @Implementation
    fun nativeSetParsedData(
        handle: Long,
        serverHost: String,
        serverPort: Int,
        desiredIp: String,
        desiredIp6: String,
        masterKey: ByteArray,
        defaultRoute: Int,
    ) {
        core(handle).server = if (serverHost.contains(':')) "[$serverHost]:$serverPort" else "$serverHost:$serverPort"
    }

    /** Holds until nativeStop; returns at once with an error code when its input is unusable. */
    @Implementation
    fun nativeConnect(handle: Long, tunFd: Int, controlFd: Int): Int {
        val core = core(handle)
        val server = core.server ?: return core.fail(SpillaNative.HS_ERR_CONF, "Не заданы параметры подключения")
        if (tunFd < 0 || controlFd < 0) {
            return core.fail(SpillaNative.HS_ERR_IO, "Некорректный дескриптор: tun=$tunFd, control=$controlFd")
        }
        core.report(2, "Подключено к $server")
        core.callbacks?.onLog("kb12_core: tunnel to $server on tun fd $tunFd, control fd $controlFd")
        core.stopped.await()
        core.report(0, "Отключено")
        return SpillaNative.HS_OK
    }

    @Implementation
    fun nativeStop(handle: Long) = core(handle).stopped.countDown()

    @Implementation
    fun nativeGetStatus(handle: Long): Int = core(handle).status

    @Implementation
    fun nativeGetError(handle: Long): String = core(handle).error
}
