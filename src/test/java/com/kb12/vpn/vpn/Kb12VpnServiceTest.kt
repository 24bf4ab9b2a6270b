/*
 * Runs Kb12VpnService end to end under Robolectric. The activity asks for consent, the test
 * answers, and the started service is built from the intent the activity sent. A local
 * Kb12VpnServer serves each profile. Statuses reach the test through
 * ShadowKb12Activity.vpnStatuses as (status, message) pairs, and the built tun is seen through
 * ShadowVpnBuilder.lastTun. Both are static, so they are reset before each test.
 */
package com.kb12.vpn.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.kb12.stubs.Kb12VpnServer
import com.kb12.stubs.ShadowKb12Activity
import com.kb12.stubs.ShadowVpnBuilder
import com.kb12.vpn.Kb12Activity
import com.kb12.vpn.Profiles
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class Kb12VpnServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var activity: Kb12Activity
    private var server: Kb12VpnServer? = null

    @Before
    fun startApp() {
        ShadowKb12Activity.vpnStatuses.clear()
        ShadowVpnBuilder.lastTun = null
        activity = Robolectric.buildActivity(Kb12Activity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        server?.close()
    }

    /** A profile for a free local port, served by the server stand-in, with a key for [keyDays] from today. */
    private fun servedProfile(keyDays: Long = 0): File {
        // Finds a free port by binding a socket and closing it; the server started below then
        // takes that port.
        val port = ServerSocket(0).use { it.localPort }
        val conf = Profiles.conf("server=127.0.0.1:$port", "desired_ip=10.8.0.7", "dns=9.9.9.9")
        val profile = Profiles.make(tmp.root, mapOf("client.conf" to conf, Profiles.keyName(keyDays) to Random.nextBytes(32)))
        // Serves this profile, so the service's handshake and core can complete against it.
        server = Kb12VpnServer(profile).start()
        return profile
    }

    /** connectVpn with the consent answered; the service that the activity started, if any. */
    private fun connect(path: String, grant: Boolean): ServiceController<Kb12VpnService>? {
        Kb12Activity.connectVpn(path)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        // A refused consent starts no service, so null is returned. Otherwise Robolectric does not
        // run the service itself: it is built from the started intent, and create and startCommand
        // are called by hand.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
        return Robolectric.buildService(Kb12VpnService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Waits up to 20 s for the next status pair and fails with an NPE if none arrives.
     */
    private fun nextStatus() = ShadowKb12Activity.vpnStatuses.poll(20, TimeUnit.SECONDS)!!

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun connectsThroughTheServerAndDisconnects() {
        val service = connect(servedProfile().path, grant = true)!!
        // The service reports 1 (connecting) itself; 2 (connected) comes from the core through
        // onStatusChanged.
        assertEquals(1, nextStatus().first)
        assertEquals(2, nextStatus().first)
        val tun = ShadowVpnBuilder.lastTun!!
        assertEquals(listOf("10.8.0.7/32"), tun.addresses)
        assertEquals(listOf("9.9.9.9"), tun.dnsServers)
        assertEquals(1280, tun.mtu)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(1)
        assertEquals("Подключено", notification.extras.getCharSequence(Notification.EXTRA_TEXT))

        Kb12Activity.disconnectVpn()
        // Delivers the DISCONNECT intent that the activity sent to the same running service
        // instance.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).startCommand(0, 2)
        assertEquals(3, nextStatus().first)
        // 0 arrives only after release, because onStatusChanged drops the core's own DISCONNECTED.
        assertEquals(0, nextStatus().first)
        // The session is over once the server logs a closed connection and the service has stopped
        // itself.
        waitUntil { server!!.lines.any { it.endsWith("closed") } && shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun refusedConsentIsAnError() {
        assertNull(connect(servedProfile().path, grant = false))
        // No service starts, and the error status comes from the activity.
        assertEquals(4 to "Ошибка: разрешение VPN не выдано", nextStatus())
    }

    @Test
    fun missingKeyOfTheDayEndsInAnError() {
        // The profile holds only tomorrow's key, so picking today's key fails. The error names
        // today's file and the service stops before any tun is built.
        val service = connect(servedProfile(keyDays = 1).path, grant = true)!!
        assertEquals(1, nextStatus().first)
        val (status, message) = nextStatus()
        assertEquals(4, status)
        assertTrue(message, message.contains(Profiles.keyName()))
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertNull(ShadowVpnBuilder.lastTun)
    }
}
