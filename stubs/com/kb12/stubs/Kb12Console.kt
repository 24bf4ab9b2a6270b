// Stand-in for the Qt UI: a console that runs the real app under Robolectric (Kb12Application and
// Kb12Activity from the manifest) and takes one command a line from standard input, typed or piped:
//   import FILE | address PATH | connect PATH | disconnect | quit
// It prints what the app hands back to the UI (picked profiles, each VPN status as it arrives, the tun
// that the service built) and plays Android's part: it answers the picker with FILE through
// PickerProvider, asks the VPN consent on the console (y/n) and delivers the service starts. The
// network date (date_source=1) comes from HttpsDateServer on 127.0.0.1.
package com.kb12.stubs

import android.app.Activity
import android.content.Intent
import com.kb12.vpn.Kb12Activity
import com.kb12.vpn.Kb12VpnCore
import com.kb12.vpn.crypto.SpillaNative
import com.kb12.vpn.vpn.Kb12VpnService
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class Kb12Console {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Kb12Console::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private lateinit var activity: Kb12Activity
    private var service: ServiceController<Kb12VpnService>? = null
    private var startId = 0
    private val statuses = LinkedBlockingQueue<Int>()

    @Test
    fun run() {
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        activity = Robolectric.buildActivity(Kb12Activity::class.java).setup().get()
        // Profiles with date_source=1 take their date from the local stand-in, never from the default.
        SpillaNative.ONLINE_DATE_URL = HttpsDateServer().apply { trust() }.url
        thread(isDaemon = true, name = "ui-status") {
            while (true) {
                val (status, message) = ShadowKb12Activity.vpnStatuses.take()
                println("status $status: $message")
                if (status == 2) println(ShadowVpnBuilder.lastTun)
                statuses.add(status)
            }
        }
        println("KB12 started. Commands: import FILE, address PATH, connect PATH, disconnect, quit")
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            val argument = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "import" -> import(File(argument))
                "address" -> println("address: ${Kb12VpnCore.parseServerAddress(argument)}")
                "connect" -> connect(argument)
                "disconnect" -> disconnect()
                "quit" -> break
                "" -> Unit
                else -> println("unknown command: $line")
            }
        }
    }

    private fun import(file: File) {
        Kb12Activity.pickProfile()
        val picker = shadowOf(activity).nextStartedActivityForResult
        if (!file.isFile) {
            println("no such file: $file; picker cancelled")
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
            return
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickerProvider.document(file)))
        println("imported: ${ShadowKb12Activity.pickedProfiles.poll(30, TimeUnit.SECONDS) ?: "nothing"}")
    }

    private fun connect(path: String) {
        statuses.clear()
        Kb12Activity.connectVpn(path)
        shadowOf(activity).nextStartedActivityForResult?.let { consent ->
            println("Allow KB12 to set up a VPN connection? [y/n]")
            val granted = readlnOrNull()?.trim().equals("y", ignoreCase = true)
            shadowOf(activity).receiveResult(consent.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        deliverServices()
        awaitStatus(2, 4, 0)
    }

    private fun disconnect() {
        val running = service?.let { !shadowOf(it.get()).isStoppedBySelf } == true
        statuses.clear()
        Kb12Activity.disconnectVpn()
        deliverServices()
        if (running) awaitStatus(0, 4) else println("not connected")
    }

    /** Delivers the service starts that the app asked for to one running instance, as Android does. */
    private fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running == null) service?.destroy()
            service = (running ?: Robolectric.buildService(Kb12VpnService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun awaitStatus(vararg wanted: Int) {
        while (statuses.poll(30, TimeUnit.SECONDS)?.let { it in wanted } == false) Unit
    }
}
