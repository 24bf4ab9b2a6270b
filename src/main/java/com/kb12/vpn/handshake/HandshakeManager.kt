/*
 * Runs the client handshake over TCP and hands back a VpnSession that owns the open socket.
 * setMasterKey must be called first; connect sends one HANDSHAKE frame through FrameCodec, reads
 * one back, and lets the native layer decrypt it. The reply must pass message type, protocol minor
 * and ephemeral key checks before session keys are derived and addresses resolved. Any exception
 * after the socket is created closes it and is rethrown.
 */
package com.kb12.vpn.handshake

import android.util.Log
import com.kb12.vpn.crypto.ClientConfig
import com.kb12.vpn.crypto.HandshakeException
import com.kb12.vpn.crypto.SpillaNative
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HandshakeManager(
    private val spillaNative: SpillaNative,
    private val config: ClientConfig = ClientConfig.default()
) {
    // мастер-ключ для рукопожатия
    @Volatile
    private var masterKey: ByteArray? = null

    // сохраняем копию мастер-ключа после проверки размера
    fun setMasterKey(key: ByteArray) {
        // A wrong length throws IllegalArgumentException and keeps any earlier key.
        require(key.size == SpillaNative.HS_MASTER_KEY_LEN) {
            "Некорректный размер мастер-ключа: ${key.size}, ожидалось ${SpillaNative.HS_MASTER_KEY_LEN}"
        }
        // A private copy, so later changes to the caller's array do not reach the handshake.
        masterKey = key.copyOf()
        Log.i(TAG, "Master key set (${key.size} bytes)")
    }

    fun clearMasterKey() {
        // Zeroes the stored bytes before dropping them; a no-op when no key is set.
        masterKey?.fill(0)
        masterKey = null
        Log.i(TAG, "Master key cleared")
    }

    fun hasMasterKey(): Boolean = masterKey != null

    // Выполняет полный цикл рукопожатия
    suspend fun connect(protect: ((Socket) -> Boolean)? = null): VpnSession = withContext(Dispatchers.IO) {
        // Reading the volatile field once keeps one key reference for the whole handshake.
        val mk = masterKey
            ?: throw HandshakeException("Мастер-ключ не загружен. Сначала импортируйте архив с ключами.")

        // 1. Генерируем эфемерный keypair для forward secrecy (ECDH v2)
        val (ephPriv, ephPub) = spillaNative.generateEphKeypair()

        Log.i(TAG, "Starting handshake with ${config.serverHost}:${config.serverPort}")

        // 2. Строим запрос рукопожатия
        val requestBytes = spillaNative.buildHandshakeRequest(mk, config, ephPub)

        // 3. Подключаемся к серверу
        val socket = Socket()
        try {
            // Each blocking read during the handshake waits at most 5000 ms; the limit is lifted
            // on success.
            socket.soTimeout = DEFAULT_HANDSHAKE_TIMEOUT_MS
            socket.tcpNoDelay = true

            // Runs before connect; false aborts the handshake and a null callback skips the check.
            if (protect != null && !protect(socket)) {
                throw IOException("Не удалось защитить сокет VPN")
            }

            socket.connect(
                InetSocketAddress(config.serverHost, config.serverPort),
                DEFAULT_HANDSHAKE_TIMEOUT_MS
            )

            Log.i(TAG, "Connected to server")

            // 4. Отправляем запрос рукопожатия
            FrameCodec.writeFrame(
                socket.getOutputStream(),
                FrameCodec.NET_TYPE_HANDSHAKE.toByte(),
                requestBytes
            )

            // 5. Читаем ответ
            val responseFrame = FrameCodec.readFrame(socket.getInputStream())
                ?: throw IOException("Сервер не прислал ответ на рукопожатие")

            if (responseFrame.type.toInt() != FrameCodec.NET_TYPE_HANDSHAKE) {
                throw IOException("Ожидался ответ рукопожатия, получен тип ${responseFrame.type}")
            }

            // 6. Парсим зашифрованный ответ
            val response = spillaNative.parseHandshakeResponse(mk, responseFrame.data)

            // 6a. Требуем ответ рукопожатия с ECDH (protocol_minor >= 1);
            // откат на legacy отклоняем.
            if (response.messageType != 2) {
                throw HandshakeException(
                    "Сервер прислал не ответ на рукопожатие (message_type=${response.messageType})"
                )
            }
            // A minor below 1 is refused, so there is no fallback without ECDH.
            if (response.protocolMinor < 1) {
                throw HandshakeException(
                    "Сервер откатил рукопожатие на legacy v1 (protocol_minor=${response.protocolMinor}); отказ"
                )
            }

            val serverEphPubB64 = response.ephPubS
                ?: throw HandshakeException("Сервер ответил ECDH, но не прислал eph_pub_s")

            // Декодим и валидим длину eph_pub_s
            val serverEphPub = spillaNative.base64Decode(serverEphPubB64)
            // Must be exactly HS_EPH_PUB_LEN bytes before key derivation.
            if (serverEphPub.size != SpillaNative.HS_EPH_PUB_LEN) {
                throw HandshakeException(
                    "Некорректная длина eph_pub_s: ${serverEphPub.size}"
                )
            }
            // 6b. Сверяем echo нашего eph_pub_c в ответе: сервер должен вернуть ровно
            // тот pub, что мы отправили, иначе отказ.
            val respEphPubC = response.ephPubC
                ?: throw HandshakeException("Сервер не вернул eph_pub_c")
            // The echoed key must match the sent one byte for byte.
            if (!spillaNative.base64Decode(respEphPubC).contentEquals(ephPub)) {
                throw HandshakeException("Сервер вернул чужой eph_pub_c")
            }

            Log.i(TAG, "Using ECDH v2 session keys (forward secrecy)")
            val keys = spillaNative.deriveSessionKeysV2(mk, response.sessionId, ephPriv, ephPub, serverEphPub)

            // 7. Адреса из ответа сервера имеют приоритет; desired_* из конфига
            //    используются, только если сервер не назначил ни одного адреса.
            val assignedIp4 = response.assignedIp.takeIf { it.isNotBlank() && it != "0.0.0.0" }
            val assignedIp6 = response.assignedIp6.takeIf { it.isNotBlank() && it != "::" }
            // Counts as IPv4 only if non-blank, colon-free and not 0.0.0.0.
            val desiredIp4 = config.desiredIp.takeUnless {
                it.isNullOrBlank() || it.contains(':') || it == "0.0.0.0"
            }
            val desiredIp6 = when {
                // A colon marks desiredIp as IPv6, taking priority over desiredIp6.
                config.desiredIp.contains(':') && config.desiredIp != "::" -> config.desiredIp
                config.desiredIp6.isNotBlank() && config.desiredIp6 != "::" -> config.desiredIp6
                else -> null
            }
            val effectiveIp4 = assignedIp4 ?: if (assignedIp6 == null) desiredIp4 else null
            val effectiveIp6 = assignedIp6 ?: if (assignedIp4 == null) desiredIp6 else null
            // Server DNS wins if non-empty, else config; blanks are dropped and at most three
            // kept.
            val effectiveDns = response.dnsServers
                .ifEmpty { config.dnsServers }
                .filter { it.isNotBlank() }
                .take(3)
            // Missing addresses become empty strings; other response fields stay as sent.
            val effectiveResponse = response.copy(
                assignedIp = effectiveIp4.orEmpty(),
                assignedIp6 = effectiveIp6.orEmpty(),
                dnsServers = effectiveDns
            )

            // Zero removes the read timeout for the tunnel reads that follow.
            socket.soTimeout = 0
            Log.i(TAG, "Handshake successful, assigned IP: ${listOfNotNull(effectiveIp4, effectiveIp6).joinToString(", ")}")
            // Socket ownership passes to the session; it stays open.
            VpnSession(socket, keys, effectiveResponse, config)
        } catch (e: Exception) {
            // Close errors are only logged so the original exception reaches the caller.
            try { socket.close() } catch (ce: IOException) { Log.w(TAG, "Error closing handshake socket", ce) }
            throw e
        } finally {
            // эфемерный приватный ключ после рукопожатия больше не нужен
            ephPriv.fill(0)
        }
    }

    companion object {
        private const val TAG = "HandshakeManager"
        /**
         * Shared by connect and the handshake read timeout.
         */
        const val DEFAULT_HANDSHAKE_TIMEOUT_MS = 5000
    }
}
