// Stand-in for the HTTPS date source of SpillaNative (www.google.com by default) on 127.0.0.1: it
// answers every request (the app sends HEAD) with 200 and a Date header from its own clock, which a
// test or run may set ahead or back. Its certificate is made by keytool at start; trust() makes this
// JVM's HTTPS connections trust it.
package com.kb12.stubs

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class HttpsDateServer : AutoCloseable {
    private companion object {
        const val PASSWORD = "kb12-date"
        val HTTP_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    }

    /** How far this server's clock is ahead of the real one (negative: behind). */
    @Volatile
    var offset: Duration = Duration.ZERO

    private val context: SSLContext
    private val listener: java.net.ServerSocket

    val url: String get() = "https://127.0.0.1:${listener.localPort}"

    init {
        val store = File(Files.createTempDirectory("kb12-date").toFile(), "date.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "date",
            "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD,
        ).inheritIO().start()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        store.parentFile.deleteRecursively()
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keys) }.trustManagers
        context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, trustManagers, null) }
        listener = context.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "kb12-date") { serve() }
    }

    /** Makes this JVM's HTTPS connections trust this server's certificate. */
    fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

    override fun close() = listener.close()

    private fun serve() {
        while (true) {
            val socket = try {
                listener.accept()
            } catch (e: IOException) {
                return
            }
            thread(isDaemon = true) { socket.use(::answer) }
        }
    }

    private fun answer(socket: Socket) {
        try {
            val request = socket.getInputStream().bufferedReader()
            while (!request.readLine().isNullOrEmpty()) Unit
            val date = HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC).plus(offset))
            val response = "HTTP/1.1 200 OK\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().write(response.toByteArray())
        } catch (e: IOException) {
            println("[date] ${e.message}")
        }
    }
}
