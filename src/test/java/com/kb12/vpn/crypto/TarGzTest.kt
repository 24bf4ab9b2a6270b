/*
 * Tests the TarGz reader on archives packed by the system tar. It covers long names in GNU and
 * ustar form, skipping pax headers and directories, how extractFile matches a requested name, and
 * how client.conf values are parsed into ClientConfig.
 */
package com.kb12.vpn.crypto

import com.kb12.vpn.Profiles
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TarGzTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun readsGnuLongNamesUstarPrefixesAndSkipsPaxHeadersAndDirectories() {
        // 115 characters is more than the 100-byte name field. GNU stores the name in a long-name
        // entry, while ustar splits it into the 60-character directory prefix and the 54-character
        // rest.
        val long = "d".repeat(60) + "/" + "k".repeat(50) + ".key"
        for (format in listOf("gnu", "ustar")) {
            val archive = Profiles.make(tmp.root, mapOf(long to byteArrayOf(1)), format)
            assertEquals(listOf(long), TarGz.listKeys(archive))
        }
        // pax: an 'x' header before the directory and before each file.
        val pax = Profiles.make(tmp.root, mapOf("keys/a.key" to byteArrayOf(2)), "pax", listOf("keys"))
        assertEquals(listOf("keys/a.key"), TarGz.listKeys(pax))
        val dest = File(tmp.root, "a.key")
        assertTrue(TarGz.extractFile(pax, "keys/a.key", dest))
        assertArrayEquals(byteArrayOf(2), dest.readBytes())
    }

    @Test
    fun extractFileMatchesDotSlashAndBasenameOnlyWithoutSlash() {
        val files = mapOf("client.conf" to byteArrayOf(1), "keys/b.key" to byteArrayOf(3))
        // Packing "." makes every entry name begin with "./".
        val archive = Profiles.make(tmp.root, files, members = listOf("."))
        val dest = File(tmp.root, "out")
        assertTrue(TarGz.extractFile(archive, "client.conf", dest))
        assertArrayEquals(byteArrayOf(1), dest.readBytes())
        // A request without a slash, here "b.key", matches the basename of "./keys/b.key". A
        // request with a slash must match the whole path, apart from the "./" prefix.
        assertTrue(TarGz.extractFile(archive, "b.key", dest))
        assertArrayEquals(byteArrayOf(3), dest.readBytes())
        assertTrue(TarGz.extractFile(archive, "keys/b.key", dest))
        assertFalse(TarGz.extractFile(archive, "other/b.key", dest))
        // listKeys returns entry names exactly as stored, "./" included.
        assertEquals(listOf("./keys/b.key"), TarGz.listKeys(archive))
    }

    /**
     * Packs one client.conf made of the given lines and parses it.
     */
    private fun parse(vararg lines: String) =
        TarGz.extractClientConfig(Profiles.make(tmp.root, mapOf("client.conf" to Profiles.conf(*lines))))

    @Test
    fun clientConfReadsServerFormsAndDefaultRoute() {
        val v6 = parse("server=[2001:db8::1]:443", "default_route=0", "date_source=1")
        assertEquals("2001:db8::1" to 443, v6.serverHost to v6.serverPort)
        assertFalse(v6.defaultRoute)
        assertEquals(DateSource.NETWORK, v6.dateSource)
        // A server with no port gets 41678. default_route is on only for "1" or when the line is
        // missing, so 2 turns it off.
        val noPort = parse("server=vpn.example", "default_route=2")
        assertEquals("vpn.example" to 41678, noPort.serverHost to noPort.serverPort)
        assertFalse(noPort.defaultRoute)
        // A bracketed IPv6 host without a port also gets the default.
        assertEquals(41678, parse("server=[::1]").serverPort)
        assertTrue(parse("server=vpn.example:1", "default_route=1").defaultRoute)
        assertTrue(parse("server=vpn.example:1").defaultRoute)
    }
}
