/*
 * Tests the SpillaNative crypto helpers on a single initialised instance with one random 32-byte
 * master key. They cover sealing and opening handshake packets, loading a key file, parsing server
 * addresses, ECDH agreement, deriving session keys, and choosing and extracting the key of the
 * day.
 */
package com.kb12.vpn.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.kb12.vpn.Profiles
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SpillaNativeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val spilla = SpillaNative().apply { init() }
    private val masterKey = Random.nextBytes(32)

    @Test
    fun sealedAnswerOpensOnlyWithItsKey() {
        val json = """{"message_type":2,"session_id":"00112233445566778899aabbccddeeff",""" +
            """"assigned_ip":"10.8.0.9","dns":["9.9.9.9"]}"""
        val out = ByteArray(SpillaNative.HS_MAX_PACKET_ECDH)
        val len = IntArray(1)
        // Builds a sealed packet the way a server would, into a buffer of the maximum ECDH packet
        // size; len[0] receives the bytes written.
        assertEquals(SpillaNative.HS_OK, spilla.nativeHsBuildPacketMem(masterKey, json, out, len, 0))
        // Trims the buffer to the written length, so no trailing zeros reach the parser.
        val packet = out.copyOf(len[0])

        val response = spilla.parseHandshakeResponse(masterKey, packet)
        assertEquals(2, response.messageType)
        assertEquals("10.8.0.9", response.assignedIp)
        assertEquals(listOf("9.9.9.9"), response.dnsServers)
        // The same packet opened with a different random key must fail with HandshakeException,
        // not return garbage.
        assertThrows(HandshakeException::class.java) { spilla.parseHandshakeResponse(Random.nextBytes(32), packet) }
    }

    @Test
    fun masterKeyFileMustHoldThirtyTwoBytes() {
        val good = tmp.newFile().apply { writeBytes(masterKey) }
        assertArrayEquals(masterKey, spilla.loadMasterKeyFromFile(good))

        val short = tmp.newFile().apply { writeBytes(masterKey.copyOf(31)) }
        val e = assertThrows(RuntimeException::class.java) { spilla.loadMasterKeyFromFile(short) }
        // A 31-byte file is refused, and the message ends with the HS_ERR_LEN code.
        assertEquals("Не удалось загрузить ключ из файла: ${SpillaNative.HS_ERR_LEN}", e.message)
    }

    @Test
    fun extractServerAddressReadsIpv4AndIpv6() {
        assertEquals("127.0.0.1" to 41000, spilla.extractServerAddress(ClientConfig("127.0.0.1", 41000)))
        assertEquals("2001:db8::1" to 443, spilla.extractServerAddress(ClientConfig("2001:db8::1", 443)))
    }

    @Test
    fun keyExchangeAgreesAndSessionKeysDependOnTheSession() {
        val (clientPriv, clientPub) = spilla.generateEphKeypair()
        val (serverPriv, serverPub) = spilla.generateEphKeypair()
        // Each side combines its own private key with the other's public key, and both must arrive
        // at the same shared secret.
        assertArrayEquals(
            spilla.computeSharedSecret(clientPriv, serverPub),
            spilla.computeSharedSecret(serverPriv, clientPub),
        )

        // Same master key, different 16-byte session IDs. The keys must differ by direction and by
        // session, and must come out the same for a repeated input.
        val keys = spilla.deriveSessionKeys(masterKey, ByteArray(16) { 1 })
        val other = spilla.deriveSessionKeys(masterKey, ByteArray(16) { 2 })
        assertFalse(keys.keyC2S.contentEquals(keys.keyS2C))
        assertFalse(keys.keyC2S.contentEquals(other.keyC2S))
        assertArrayEquals(keys.keyS2C, spilla.deriveSessionKeys(masterKey, ByteArray(16) { 1 }).keyS2C)
    }

    @Test
    fun keyOfTheDayMustBeWholeAndLeavesNoFileBehind() {
        val keys = tmp.newFolder("keys")
        // Packs the given files into a fresh profile and picks by the local date, extracting into
        // the shared keys directory.
        fun pick(vararg files: Pair<String, ByteArray>) =
            spilla.extractKeyForCurrentDate(Profiles.make(tmp.root, mapOf(*files)).path, keys.path, DateSource.LOCAL)

        // With only tomorrow's key, the error names today's expected file and gives tomorrow's as
        // an example of what is present.
        val missing = assertThrows(RuntimeException::class.java) { pick(Profiles.keyName(1) to masterKey) }.message!!
        assertTrue(missing, "ожидался ${Profiles.keyName()};" in missing && "например: ${Profiles.keyName(1)}" in missing)
        val short = assertThrows(RuntimeException::class.java) { pick(Profiles.keyName() to masterKey.copyOf(31)) }
        assertTrue(short.message, short.message!!.startsWith("Некорректный файл ключа"))

        // Leaves an old key file in the directory before a successful pick.
        File(keys, "01.01.2020.key").writeBytes(masterKey)
        assertArrayEquals(masterKey, pick(Profiles.keyName() to masterKey))
        // After the pick the directory is empty: neither the old file nor the freshly extracted
        // key remains.
        assertEquals(emptyList<String>(), keys.list()!!.toList())
    }
}
