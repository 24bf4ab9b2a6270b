/*
 * Tests HandshakeResponse.fromJson. It checks the session_id check, the defaults used for each
 * optional field, and how the DNS list and default_route are normalised.
 */
package com.kb12.vpn.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HandshakeResponseTest {
    /**
     * 32 hex characters make a 16-byte session ID, the only length accepted.
     */
    private val sessionId = """"session_id":"${"ab".repeat(16)}""""

    @Test
    fun sessionIdMustBeSixteenBytes() {
        assertThrows(HandshakeException::class.java) { HandshakeResponse.fromJson("""{"assigned_ip":"10.8.0.7"}""") }
        // "abcd" decodes to 2 bytes and is refused, just like a missing session_id.
        assertThrows(HandshakeException::class.java) { HandshakeResponse.fromJson("""{"session_id":"abcd"}""") }
    }

    @Test
    fun optionalFieldsFallBackAndDnsIsTrimmed() {
        val defaults = HandshakeResponse.fromJson("{$sessionId}")
        assertEquals(listOf("0.0.0.0", ""), listOf(defaults.assignedIp, defaults.assignedIp6))
        assertEquals(listOf(25, 75, 0, 0), with(defaults) { listOf(keepaliveInterval, keepaliveTimeout, messageType, protocolMinor) })
        assertTrue(defaults.defaultRoute)
        assertEquals(emptyList<String>(), defaults.dnsServers)
        assertNull(defaults.ephPubS)

        val response = HandshakeResponse.fromJson(
            """{$sessionId,"assigned_ip6":"fd00::7","dns":["a","","b"," ","c","d"],"default_route":0}""",
        )
        assertEquals("0.0.0.0", response.assignedIp)
        assertEquals("fd00::7", response.assignedIp6)
        // Empty and blank entries are dropped, and "d" is not kept among the results.
        assertEquals(listOf("a", "b", "c"), response.dnsServers)
        // default_route is numeric here: 0 turns it off, and when the field is absent it is on.
        assertFalse(response.defaultRoute)
    }
}
