/*
 * Tests how extractKeyForCurrentDate picks the key file when a profile says date_source=1. A local
 * HTTPS date server is set one day ahead, so its date selects tomorrow's key. An unreachable date
 * URL falls back to today's local date. Each profile holds two different random keys, so the key
 * that comes back shows which date was used.
 */
package com.kb12.vpn.crypto

import com.kb12.stubs.HttpsDateServer
import com.kb12.vpn.Profiles
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkDateTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val todayKey = Random.nextBytes(32)
    private val tomorrowKey = Random.nextBytes(32)

    /** The key that the service would pick from a date_source=1 profile holding today's and tomorrow's keys. */
    private fun pickedKey(): ByteArray {
        val profile = Profiles.make(
            tmp.root,
            mapOf(
                "client.conf" to Profiles.conf("server=127.0.0.1:41000", "date_source=1"),
                Profiles.keyName() to todayKey,
                Profiles.keyName(1) to tomorrowKey,
            ),
        )
        val config = TarGz.extractClientConfig(profile)
        assertEquals(DateSource.NETWORK, config.dateSource)
        // Unpacks into a keys directory under the temporary folder and returns the 32 bytes of the
        // chosen key file.
        return SpillaNative().extractKeyForCurrentDate(profile.path, File(tmp.root, "keys").path, config.dateSource)
    }

    @Test
    fun networkDatePicksTheKeyOfTheSourcesDay() {
        HttpsDateServer().use { dateSource ->
            dateSource.offset = Duration.ofDays(1)
            dateSource.trust()
            // ONLINE_DATE_URL is global state, so each test sets it before picking.
            SpillaNative.ONLINE_DATE_URL = dateSource.url
            assertArrayEquals(tomorrowKey, pickedKey())
        }
    }

    @Test
    fun unreachableDateSourceFallsBackToTheLocalDate() {
        // The port comes from a socket that is already closed, so the connection is refused and
        // the local date is used.
        SpillaNative.ONLINE_DATE_URL = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertArrayEquals(todayKey, pickedKey())
    }
}
