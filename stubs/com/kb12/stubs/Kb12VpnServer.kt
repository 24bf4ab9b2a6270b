// Stand-in for the KB12 VPN server: serves one profile on 127.0.0.1 (port from its client.conf,
// key of the day from its archive). Per connection it takes one HANDSHAKE frame, opens it with the
// master key, answers ECDH v2, derives the same session keys as the client and holds the connection
// until the client closes it. No tunnel packets flow. Run: Kb12VpnServer PROFILE.tar.gz
package com.kb12.stubs

import com.kb12.vpn.crypto.TarGz
import com.kb12.vpn.handshake.FrameCodec
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class Kb12VpnServer(private val profile: File) : AutoCloseable {
    private val listener =
        ServerSocket(TarGz.extractClientConfig(profile).serverPort, 50, InetAddress.getLoopbackAddress())

    /** Every line the server printed, for tests. */
    val lines = LinkedBlockingQueue<String>()

    /** Serves in the background, as tests start it in their own JVM. */
    fun start(): Kb12VpnServer = apply { thread(isDaemon = true, name = "kb12-server") { serve() } }

    fun serve() {
        say("serving ${profile.name} on 127.0.0.1:${listener.localPort}")
        while (true) {
            val socket = try {
                listener.accept()
            } catch (e: IOException) {
                return
            }
            thread(isDaemon = true) { socket.use(::handle) }
        }
    }

    override fun close() = listener.close()

    private fun say(line: String) {
        println("[server] $line")
        lines.add(line)
    }

    private fun handle(socket: Socket) {
        val peer = socket.remoteSocketAddress
        try {
            val frame = FrameCodec.readFrame(socket.getInputStream())
            if (frame == null || frame.type.toInt() != FrameCodec.NET_TYPE_HANDSHAKE) {
                say("$peer sent no handshake: closed")
                return
            }
            val masterKey = keyOfTheDay()
            val request = try {
                String(SpillaCrypto.open(masterKey, frame.data))
            } catch (e: GeneralSecurityException) {
                say("$peer: request does not open with the key of the day: closed")
                return
            }
            val conf = request.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val ephPubC = conf["eph_pub_c"].orEmpty()
            val clientPublic = Base64.getDecoder().decode(ephPubC)
            val privateKey = SpillaCrypto.newPrivateKey()
            val publicKey = SpillaCrypto.publicKey(privateKey)
            val sessionId = SpillaCrypto.randomBytes(16)
            val ip = conf["desired_ip"].orEmpty()
            val ip6 = conf["desired_ip6"].orEmpty()
            val dns = conf["dns"].orEmpty().split(',').filter { it.isNotBlank() }
            val answer = """{"message_type":2,"protocol_minor":1,""" +
                """"session_id":"${sessionId.joinToString("") { "%02x".format(it) }}",""" +
                """"eph_pub_s":"${Base64.getEncoder().encodeToString(publicKey)}","eph_pub_c":"$ephPubC",""" +
                """"assigned_ip":"$ip","assigned_ip6":"$ip6",""" +
                """"dns":[${dns.joinToString(",") { "\"$it\"" }}],""" +
                """"keepalive_interval":${conf["keepalive_interval"] ?: 25},""" +
                """"keepalive_timeout":${conf["keepalive_timeout"] ?: 75},""" +
                """"default_route":${conf["default_route"] != "0"}}"""
            FrameCodec.writeFrame(
                socket.getOutputStream(),
                FrameCodec.NET_TYPE_HANDSHAKE.toByte(),
                SpillaCrypto.seal(masterKey, answer.toByteArray()),
            )
            val secret = SpillaCrypto.ecdhSecret(masterKey, privateKey, clientPublic)
            val (c2s, s2c) = SpillaCrypto.sessionKeys(secret, sessionId, clientPublic + publicKey)
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(c2s + s2c).copyOf(4)
            say("handshake from $peer: assigned ${listOf(ip, ip6).filter { it.isNotEmpty() }.joinToString()}, dns ${dns.joinToString()}, " +
                "keys ${fingerprint.joinToString("") { "%02x".format(it) }}")
            // Held until the client closes it.
            while (FrameCodec.readFrame(socket.getInputStream()) != null) Unit
        } catch (e: Exception) {
            say("$peer: ${e.message}")
        }
        say("connection from $peer closed")
    }

    private fun keyOfTheDay(): ByteArray {
        val name = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ".key"
        val file = File.createTempFile("kb12-server", ".key")
        try {
            if (!TarGz.extractFile(profile, name, file)) throw IOException("no $name in ${profile.name}")
            return file.readBytes()
        } finally {
            file.delete()
        }
    }
}

fun main(args: Array<String>) {
    Kb12VpnServer(File(args.single())).serve()
}
