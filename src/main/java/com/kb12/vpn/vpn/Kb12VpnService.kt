/*
 * Runs a single VPN session at a time on one IO coroutine, held in worker, while onStartCommand
 * and disconnect run on the main thread. runSession stores each resource in a volatile field as
 * soon as it is opened: handshake, session, tun, control, then core. That lets disconnect reach
 * whatever exists so far, and lets release close it all after the worker ends, whether by
 * returning, by an exception or by cancellation. The stopping flag decides whether an exception is
 * reported as an error or as a normal disconnect. A CONNECT while a worker is active is ignored,
 * and a DISCONNECT with no active worker only stops the service.
 */
package com.kb12.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.kb12.vpn.Kb12Activity
import com.kb12.vpn.Kb12VpnCore
import com.kb12.vpn.R
import com.kb12.vpn.VpnCallbacks
import com.kb12.vpn.crypto.SpillaNative
import com.kb12.vpn.crypto.TarGz
import com.kb12.vpn.handshake.HandshakeManager
import com.kb12.vpn.handshake.VpnSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The VPN itself. CONNECT goes foreground at once, then in the background reads the profile, picks
 * the key of the day, runs the ECDH handshake over a protected socket, builds the tun from the
 * server's answer and runs the native core on both descriptors until DISCONNECT stops it. Every
 * status goes to the UI through Kb12Activity.nativeOnVpnStatus and into the notification.
 */
class Kb12VpnService : VpnService(), VpnCallbacks {
    companion object {
        private const val TAG = "Kb12VpnService"
        private const val ACTION_CONNECT = "com.kb12.vpn.action.CONNECT"
        private const val ACTION_DISCONNECT = "com.kb12.vpn.action.DISCONNECT"
        private const val EXTRA_PROFILE_PATH = "com.kb12.vpn.extra.PROFILE_PATH"
        private const val CHANNEL_ID = "kb12_vpn"
        private const val NOTIFICATION_ID = 1

        // Status codes shared with the core and the UI.
        private const val STATUS_DISCONNECTED = 0
        private const val STATUS_CONNECTING = 1
        private const val STATUS_CONNECTED = 2
        private const val STATUS_DISCONNECTING = 3
        private const val STATUS_ERROR = 4
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Dispatchers.IO suits the
     * blocking handshake socket and the core's connect call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one session; connect checks isActive before it launches another.
     */
    private var worker: Job? = null

    // Set by DISCONNECT, so that what it interrupts ends as a disconnect and not as an error.
    @Volatile private var stopping = false
    /**
     * These fields are written by the worker coroutine and read by disconnect on the main thread,
     * which is why they are volatile. release sets each one back to null.
     */
    @Volatile private var handshake: HandshakeManager? = null
    @Volatile private var session: VpnSession? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var control: ParcelFileDescriptor? = null
    @Volatile private var core: Kb12VpnCore? = null

    private val notifications by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_service_name), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * A null intent, an unknown action, or a CONNECT without a profile path falls through and does
     * nothing. START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> intent.getStringExtra(EXTRA_PROFILE_PATH)?.let(::connect)
            ACTION_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect(profilePath: String) {
        if (worker?.isActive == true) {
            Log.w(TAG, "Already running, CONNECT ignored")
            return
        }
        Log.i(TAG, "Connecting with profile $profilePath")
        // Clears the flag left set by the previous DISCONNECT, so that this run's errors are
        // reported again.
        stopping = false
        // Goes foreground before the worker starts, so the service is foreground during the whole
        // slow handshake.
        startForeground(NOTIFICATION_ID, notification(STATUS_CONNECTING, ""))
        report(STATUS_CONNECTING, "Подключение...")
        // Exceptions from runSession, including the CancellationException that disconnect causes,
        // are caught here. Any exception raised while stopping is true becomes null and ends as a
        // plain disconnect, not an error.
        worker = scope.launch {
            val error = try {
                runSession(profilePath)
                null
            } catch (e: Exception) {
                e.takeUnless { stopping }
            }
            if (error != null) {
                Log.e(TAG, "VPN session failed", error)
                report(STATUS_ERROR, "Ошибка: ${error.message}")
            }
            // Closes everything before DISCONNECTED is reported, so the UI sees "Отключено" only
            // once the tun and socket are gone.
            release()
            if (error == null) report(STATUS_DISCONNECTED, "Отключено")
            // An error stays in the notification.
            stopForeground(if (error == null) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    /** Runs one session; returns when the core stops. */
    private suspend fun runSession(profilePath: String) {
        // Any failure in this chain, such as a broken archive, a missing key of the day or a
        // refused handshake, propagates to connect and is reported as STATUS_ERROR.
        val config = TarGz.extractClientConfig(File(profilePath))
        val spilla = SpillaNative()
        if (!spilla.init()) throw IllegalStateException("не удалось инициализировать spilla")
        // Chooses the key file by date, using either the local or the network date as
        // config.dateSource says. It uses cacheDir/keys as a working directory.
        val masterKey = spilla.extractKeyForCurrentDate(profilePath, File(cacheDir, "keys").path, config.dateSource)

        // Stored at once, so that release can clear the master key even if connect below fails.
        val manager = HandshakeManager(spilla, config).also { handshake = it }
        manager.setMasterKey(masterKey)
        // protect exempts the handshake socket from the VPN, so its traffic does not loop into the
        // tun being built from its answer.
        val vpnSession = manager.connect { protect(it) }.also { session = it }
        val response = vpnSession.response

        val builder = Builder()
            .setSession(getString(R.string.vpn_service_name))
            .setMtu(SpillaNative.DC_TUN_MTU)
        // An empty assigned address skips that family entirely, default route included. For
        // example, an answer with only assignedIp6 "fd00::2" gets "fd00::2/128" and "::/0" but no
        // IPv4 route.
        if (response.assignedIp.isNotEmpty()) {
            builder.addAddress(response.assignedIp, 32)
            if (response.defaultRoute) builder.addRoute("0.0.0.0", 0)
        }
        if (response.assignedIp6.isNotEmpty()) {
            builder.addAddress(response.assignedIp6, 128)
            if (response.defaultRoute) builder.addRoute("::", 0)
        }
        response.dnsServers.forEach { builder.addDnsServer(it) }
        // establish returns null when the user has not granted VPN consent; that becomes the "нет
        // разрешения VPN" error.
        val tunFd = builder.establish().also { tun = it }
            ?: throw IllegalStateException("нет разрешения VPN")
        // fromSocket holds its own duplicate of the socket's descriptor, so release closes both
        // control and session.socket.
        val controlFd = ParcelFileDescriptor.fromSocket(vpnSession.socket).also { control = it }

        val vpnCore = Kb12VpnCore(Kb12VpnCore.create(profilePath))
        vpnCore.setCallbacks(this)
        vpnCore.setParsedData(
            config.serverHost,
            config.serverPort,
            config.desiredIp,
            config.desiredIp6,
            masterKey,
            response.defaultRoute,
        )
        // Wipes the key bytes in this array once setParsedData has received them.
        masterKey.fill(0)
        // Published only after the core is configured, so a later disconnect calls stop on a core
        // that is ready.
        core = vpnCore
        // A DISCONNECT that came before the core existed had nothing to stop.
        if (stopping) return
        // Blocks until the core stops. While stopping, any non-OK return code counts as an
        // ordinary end.
        val rc = vpnCore.connect(tunFd.fd, controlFd.fd)
        if (rc != Kb12VpnCore.HS_OK && !stopping) throw IllegalStateException(vpnCore.getError())
    }

    private fun disconnect() {
        // With no active worker there is nothing to interrupt, so only the service is stopped.
        val running = worker?.takeIf { it.isActive }
        if (running == null) {
            stopSelf()
            return
        }
        Log.i(TAG, "Disconnecting")
        report(STATUS_DISCONNECTING, "Отключение...")
        stopping = true
        // The core returns from connect when stopped; before it exists the handshake is cancelled.
        core?.stop() ?: running.cancel()
    }

    /** Closes everything that the session opened. */
    private fun release() {
        // The core is destroyed before the descriptors it was given are closed. Each close runs
        // inside runCatching, so one failure does not leave the others open.
        core?.destroy()
        core = null
        listOf(tun, control, session?.socket).forEach { runCatching { it?.close() } }
        tun = null
        control = null
        session = null
        // Clears the key held by the handshake manager; runSession zeroes only its own array.
        handshake?.clearMasterKey()
        handshake = null
    }

    /**
     * Each status goes to three places: the log, the notification with the same ID used by
     * startForeground, and the activity.
     */
    private fun report(status: Int, message: String) {
        Log.i(TAG, "Status $status: $message")
        notifications.notify(NOTIFICATION_ID, notification(status, message))
        Kb12Activity.nativeOnVpnStatus(status, message)
    }

    private fun notification(status: Int, message: String): Notification {
        // CONNECTING, CONNECTED and ERROR show fixed resource strings. Any other status, such as
        // DISCONNECTING, shows the message that was passed in.
        val text = when (status) {
            STATUS_CONNECTING -> getString(R.string.vpn_service_notification_connecting)
            STATUS_CONNECTED -> getString(R.string.vpn_service_notification_connected)
            STATUS_ERROR -> getString(R.string.vpn_service_notification_error)
            else -> message
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(getString(R.string.vpn_service_notification_title))
            .setContentText(text)
            .build()
    }

    override fun onStatusChanged(status: Int, message: String) {
        // The core's own end is reported by the service once everything is closed.
        if (status != STATUS_DISCONNECTED) report(status, message)
    }

    override fun onLog(line: String) {
        Log.i(TAG, line)
    }
}
