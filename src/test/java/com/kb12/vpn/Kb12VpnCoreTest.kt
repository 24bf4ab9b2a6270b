/*
 * Checks that Kb12VpnCore.parseServerAddress returns a profile's server field as written, for both
 * IPv4 and bracketed IPv6. It also checks that a file which is not an archive yields an empty
 * string rather than an exception.
 */
package com.kb12.vpn

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Kb12VpnCoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun parseServerAddressShowsTheProfilesServer() {
        val v4 = Profiles.make(tmp.root, mapOf("client.conf" to Profiles.conf("server=127.0.0.1:41000")))
        val v6 = Profiles.make(tmp.root, mapOf("client.conf" to Profiles.conf("server=[::1]:443")))
        val broken = tmp.newFile("broken.tar.gz").apply { writeText("no profile") }

        assertEquals("127.0.0.1:41000", Kb12VpnCore.parseServerAddress(v4.path))
        assertEquals("[::1]:443", Kb12VpnCore.parseServerAddress(v6.path))
        // The file holds plain text, not gzip data, and the result is "" instead of a thrown
        // error.
        assertEquals("", Kb12VpnCore.parseServerAddress(broken.path))
    }
}
