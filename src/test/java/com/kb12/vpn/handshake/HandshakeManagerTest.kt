/*
 * Tests HandshakeManager.connect against a one-shot loopback server. The server opens the client's
 * sealed request with the shared master key, takes the client's ephemeral public key from it, and
 * answers with a sealed JSON reply. Each test alters fields of that reply to check which answers
 * are refused and which addresses and DNS servers the session ends up with.
 */
package com.kb12.vpn.handshake

import com.kb12.vpn.crypto.ClientConfig
import com.kb12.vpn.crypto.HandshakeException
import com.kb12.vpn.crypto.SpillaNative
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandshakeManagerTest {
    private val spilla = SpillaNative().apply { init() }
    private val masterKey = Random.nextBytes(32)
    /**
     * A valid base64 public key that the server claims as its own; its private half is never used.
     */
    private val serverPublic = spilla.base64Encode(spilla.generateEphKeypair().second)

    /**
     * connect against a one-shot server whose answer, sealed here with the master key, is the JSON
     * object of [fields] over a valid ECDH v2 answer (null drops a field) sent in a frame of [type].
     */
    private fun connect(
        config: ClientConfig = ClientConfig("127.0.0.1"),
        type: Int = FrameCodec.NET_TYPE_HANDSHAKE,
        vararg fields: Pair<String, String?>,
    ): VpnSession = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        thread(isDaemon = true) {
            // Accepts exactly one client. The listening socket is closed by use once connect
            // returns.
            server.accept().use { socket ->
                val request = FrameCodec.readFrame(socket.getInputStream())!!.data
                val text = ByteArray(4096)
                val length = IntArray(1)
                // The opened request is text made of key=value lines.
                spilla.nativeHsParsePacketMem(masterKey, request, request.size, text, text.size, length)
                // Taken from the request, so the reply echoes this client's own key by default.
                val ephPubC = String(text, 0, length[0]).lines().first { it.startsWith("eph_pub_c=") }.substringAfter('=')
                // Map plus puts fields after the defaults, so a field with the same key replaces
                // the default. A null value then removes that key from the JSON.
                val answer = mapOf(
                    "message_type" to "2",
                    "protocol_minor" to "1",
                    "session_id" to "\"${"ab".repeat(16)}\"",
                    "eph_pub_s" to "\"$serverPublic\"",
                    "eph_pub_c" to "\"$ephPubC\"",
                ) + fields
                val json = answer.filterValues { it != null }.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
                val packet = ByteArray(SpillaNative.HS_MAX_PACKET_ECDH)
                spilla.nativeHsBuildPacketMem(masterKey, json, packet, length, 0)
                FrameCodec.writeFrame(socket.getOutputStream(), type.toByte(), packet.copyOf(length[0]))
                // Waits for the client to close, keeping the connection open until connect has
                // read the reply.
                socket.getInputStream().read()
            }
        }
        val manager = HandshakeManager(spilla, config.copy(serverPort = server.localPort))
        manager.setMasterKey(masterKey)
        // Only the sockets of successful sessions are closed here. A refused connect throws before
        // also runs.
        runBlocking { manager.connect() }.also { it.socket.close() }
    }

    @Test
    fun answersOtherThanEcdhV2ForThisClientAreRefused() {
        // A reply in a data frame instead of a handshake frame fails with IOException.
        assertThrows(IOException::class.java) { connect(type = FrameCodec.NET_TYPE_DATA) }
        // Each entry breaks one field: an older message type, a lower protocol minor, a missing or
        // undecodable server key, or a client key that is not this client's. The refusal must name
        // that field.
        val refused = listOf(
            "message_type" to "1",
            "protocol_minor" to "0",
            "eph_pub_s" to null,
            "eph_pub_s" to "\"AAAA\"",
            "eph_pub_c" to "\"$serverPublic\"",
        )
        for (field in refused) {
            val refusal = assertThrows(field.toString(), HandshakeException::class.java) { connect(fields = arrayOf(field)) }
            assertTrue(refusal.message!!, refusal.message!!.contains(field.first))
        }
    }

    @Test
    fun withoutMasterKeyNothingIsConnected() {
        // Without setMasterKey the connect fails with HandshakeException; port 1 is never relied
        // on to answer.
        val manager = HandshakeManager(spilla, ClientConfig("127.0.0.1", serverPort = 1))
        assertThrows(HandshakeException::class.java) { runBlocking { manager.connect() } }
    }

    private fun VpnSession.choice() = listOf(response.assignedIp, response.assignedIp6) to response.dnsServers

    /**
     * Addresses and DNS servers from the server replace the config's. With no server addresses the
     * desired ones are used. If the server gives only one family, the other stays empty instead of
     * taking the desired one, and DNS falls back to the config when the server sends none.
     */
    @Test
    fun serverAddressesAndDnsComeFirst() {
        val config = ClientConfig("127.0.0.1", desiredIp = "10.8.0.7", desiredIp6 = "fd00::7", dnsServers = listOf("1.1.1.1"))
        val assigned = arrayOf("assigned_ip" to "\"10.9.0.2\"", "assigned_ip6" to "\"fd00::2\"", "dns" to "[\"9.9.9.9\"]")
        assertEquals(listOf("10.9.0.2", "fd00::2") to listOf("9.9.9.9"), connect(config, fields = assigned).choice())
        assertEquals(listOf("10.8.0.7", "fd00::7") to listOf("1.1.1.1"), connect(config).choice())
        assertEquals(listOf("", "fd00::2") to listOf("1.1.1.1"), connect(config, fields = arrayOf("assigned_ip6" to "\"fd00::2\"")).choice())
        assertEquals(listOf("10.9.0.2", "") to listOf("1.1.1.1"), connect(config, fields = arrayOf("assigned_ip" to "\"10.9.0.2\"")).choice())
        // An IPv6 value in desiredIp ends up as the IPv6 address, ahead of desiredIp6.
        assertEquals(listOf("", "fd00::9") to listOf("1.1.1.1"), connect(config.copy(desiredIp = "fd00::9")).choice())
    }
}
