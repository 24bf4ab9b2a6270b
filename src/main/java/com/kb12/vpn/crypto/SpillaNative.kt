package com.kb12.vpn.crypto

import android.util.Log
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SpillaNative {

    companion object {
        private const val TAG = "SpillaNative"
        private var sLoaded = false

        /** Код успеха. */
        @JvmStatic val HS_OK = 0
        /**
         * Both the HS and TGZ families use 0 for success. The TGZ_ERR_* and HS_ERR_* codes overlap
         * numerically, so the caller must know which call produced them.
         */
        @JvmStatic val TGZ_OK = 0

        /** Параметры ключа */
        @JvmStatic val HS_MASTER_KEY_LEN = 32

        /** Параметры пакетов */
        @JvmStatic val HS_MAX_PACKET = 1300
        /**
         * This is 64 bytes above HS_MAX_PACKET to leave room for the ECDH field.
         */
        @JvmStatic val HS_MAX_PACKET_ECDH = 1364

        @JvmStatic val HS_EPH_PRIV_LEN = 32
        @JvmStatic val HS_EPH_PUB_LEN = 32

        @JvmStatic val DC_KEY_LEN = 32
        @JvmStatic val DC_MAX_PACKET = 1453
        @JvmStatic val DC_MAX_PAYLOAD = 1280
        @JvmStatic val DC_MAX_MESSAGE = 1048576
        @JvmStatic val DC_MIN_PACKET = 45

        /** Параметры туннеля. */
        @JvmStatic val DC_TUN_MTU = 1280
        @JvmStatic val DC_MSS_CLAMP = 1240
        @JvmStatic val DC_MSS_CLAMP6 = 1220

        @JvmStatic val UC_PROTO_VERSION = 1
        @JvmStatic val UC_MSG_REQUEST = 1
        @JvmStatic val UC_MSG_RESPONSE = 2
        @JvmStatic val UC_MSG_CHUNK = 3
        @JvmStatic val UC_MSG_RESULT = 4

        /** Коды ошибок handshake */
        @JvmStatic val HS_ERR_LIB = 1
        @JvmStatic val HS_ERR_IO = 2
        @JvmStatic val HS_ERR_KEY = 3
        @JvmStatic val HS_ERR_CONF = 4
        @JvmStatic val HS_ERR_LEN = 5
        @JvmStatic val HS_ERR_HIDDEN = 6
        @JvmStatic val HS_ERR_HASH = 7
        @JvmStatic val HS_ERR_DECRYPT = 8
        @JvmStatic val HS_ERR_CONFIG = 9
        @JvmStatic val HS_ERR_MEM = 10

        /**
         * These are single bits and may be combined with OR into the flags argument.
         */
        @JvmStatic val HS_BUILD_SKIP_HIDDEN = 0x0001
        @JvmStatic val HS_BUILD_SKIP_ENCRYPT = 0x0002
        @JvmStatic val HS_BUILD_BAD_HASH = 0x0004
        @JvmStatic val HS_BUILD_BAD_TAG = 0x0008
        @JvmStatic val HS_BUILD_BAD_VERSION = 0x0010
        @JvmStatic val HS_BUILD_BAD_DNS = 0x0020

        @JvmStatic val TGZ_ERR_IO = 1
        @JvmStatic val TGZ_ERR_MEM = 2
        @JvmStatic val TGZ_ERR_FORMAT = 3
        @JvmStatic val TGZ_ERR_DATE = 4

        /** URL whose Date header (HEAD) gives the network date; a setting, Google by default. */
        @JvmStatic var ONLINE_DATE_URL = "https://www.google.com"

        /** Загружает нативную библиотеку */
        @JvmStatic
        fun loadLibrary() {
            // If loading throws, sLoaded stays false and the error is rethrown, so a later call
            // tries again.
            if (!sLoaded) {
                try {
                    System.loadLibrary("kb12_core")
                    sLoaded = true
                    Log.i(TAG, "Native library loaded successfully")
                } catch (e: UnsatisfiedLinkError) {
                    Log.e(TAG, "Failed to load native library", e)
                    throw e
                }
            }
        }

        /** Преобразует hex строку в байты */
        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            // Odd lengths are rejected. A non-hex pair throws NumberFormatException from
            // toInt(16). "ff" gives 255, which is stored as the byte -1.
            require(hex.length % 2 == 0) { "Hex строка должна иметь чётную длину" }
            val bytes = ByteArray(hex.length / 2)
            for (i in hex.indices step 2) {
                bytes[i / 2] = hex.substring(i, i + 2).toInt(16).toByte()
            }
            return bytes
        }
    }

    /**
     * Every instance loads the library first, so external methods are linked before any call.
     */
    init {
        loadLibrary()
    }

    /** Инициализация спилла. Вызывать один раз при запуске.
     *  Возвращает true при успехе. */
    fun init(): Boolean {
        // A non-zero code is logged and turned into false rather than an exception.
        val rc = nativeHsInit()
        if (rc != HS_OK) {
            Log.e(TAG, "hs_init failed: $rc")
            return false
        }
        return true
    }

    /** Читает master_key из файла ключа (нужно для сборки пакета рукопожатия). */
    fun loadMasterKeyFromFile(file: java.io.File): ByteArray {
        // The native call fills exactly HS_MASTER_KEY_LEN bytes into this caller-owned buffer.
        val key = ByteArray(HS_MASTER_KEY_LEN)
        val rc = nativeHsLoadKeyFile(file.absolutePath, key)
        if (rc != HS_OK) {
            throw RuntimeException("Не удалось загрузить ключ из файла: $rc")
        }
        return key
    }

    /**
     * Собирает пакет рукопожатия из клиентской конфигурации.
     *
     * @param masterKey 32‑байтный ключ из файла ключа
     * @param config клиентская конфигурация
     * @param ephPubC публичный эфемерный ключ ECDH (32 байта) для ECDH-рукопожатия
     * @return сырой пакет для отправки серверу
     */
    fun buildHandshakeRequest(masterKey: ByteArray, config: ClientConfig, ephPubC: ByteArray? = null): ByteArray {
        // Sized for the larger ECDH packet whether or not ephPubC is given. The result is trimmed
        // to outLen afterwards.
        val out = ByteArray(HS_MAX_PACKET_ECDH) // с запасом под ECDH-поле
        val outLen = IntArray(1)

        // ECDH fields need protocol minor 1 or higher, so a lower minor is raised to 1 on a copy.
        // A minor already at 1 or above is left unchanged, and the caller's config is never
        // modified.
        val eff = if (ephPubC != null && config.protocolMinor < 1) config.copy(protocolMinor = 1) else config
        val confText = if (ephPubC != null) {
            val b64 = base64Encode(ephPubC)
            eff.toConfigText() + "eph_pub_c=$b64\n"
        } else {
            eff.toConfigText()
        }
        // Flags 0 sets none of the HS_BUILD_* bits.
        val rc = nativeHsBuildPacketMem(masterKey, confText, out, outLen, 0)

        // Any non-zero code, including HS_ERR_*, becomes a HandshakeException.
        if (rc != HS_OK) {
            throw HandshakeException("Не удалось собрать пакет рукопожатия: $rc")
        }

        return out.copyOf(outLen[0])
    }

    /** base64 по RFC 4648 (с паддингом) — формат eph_pub_c в конфигурации. */
    fun base64Encode(data: ByteArray): String = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)

    /** Декодер base64 для принятия eph_pub_s из ответа сервера.
     *  Принимает как с паддингом '=', так и без. */
    fun base64Decode(text: String): ByteArray {
        var t = text.trim()
        // Дополняем паддинг '=', если его не хватает.
        val rem = t.length % 4
        if (rem == 2) t += "=="
        else if (rem == 3) t += "="
        return android.util.Base64.decode(t, android.util.Base64.NO_WRAP)
    }

    /**
     * Разбирает пакет ответа сервера.
     *
     * @param masterKey 32‑байтный ключ из файла ключа
     * @param responsePacket сырой пакет, полученный от сервера
     * @return распарсенный ответ сервера
     */
    fun parseHandshakeResponse(masterKey: ByteArray, responsePacket: ByteArray): HandshakeResponse {
        // The decrypted JSON must fit in 8192 bytes.
        val jsonBuffer = ByteArray(8192)
        val jsonLen = IntArray(1)

        val rc = nativeHsParsePacketMem(masterKey, responsePacket, responsePacket.size, jsonBuffer, jsonBuffer.size, jsonLen)

        if (rc != HS_OK) {
            throw HandshakeException("Не удалось разобрать ответ сервера: $rc")
        }

        // Only the first jsonLen bytes are valid, and the rest of the buffer is ignored.
        val jsonStr = String(jsonBuffer, 0, jsonLen[0], StandardCharsets.UTF_8)
        return HandshakeResponse.fromJson(jsonStr)
    }

    /**
     * Извлекает адрес/хост сервера из текста конфигурации.
     */
    fun extractServerAddress(config: ClientConfig): Pair<String, Int> {
        val hostBuffer = ByteArray(256)
        val portArray = IntArray(1)
        val rc = nativeHsConfGetServer(config.toConfigText(), hostBuffer, hostBuffer.size, portArray)

        if (rc != HS_OK) {
            throw HandshakeException("Не удалось извлечь адрес сервера")
        }

        // The host is NUL-terminated inside the buffer. If no NUL is found, all 256 bytes are
        // taken as the host.
        val hostEnd = hostBuffer.indexOfFirst { it.toInt() == 0 }
        val host = String(hostBuffer, 0, if (hostEnd >= 0) hostEnd else hostBuffer.size, StandardCharsets.UTF_8)
        // A port of 0 or below means the config had none, so 41678 is used.
        val port = portArray[0].takeIf { it > 0 } ?: 41678

        return host to port
    }

    /** Выводит ключи сессии из master_key и session_id.
     * v1 — без обмена ключами. */
    fun deriveSessionKeys(masterKey: ByteArray, sessionId: ByteArray): SessionKeys {
        // The caller allocates both DC_KEY_LEN buffers, and the native side writes into them.
        val keyC2S = ByteArray(DC_KEY_LEN)
        val keyS2C = ByteArray(DC_KEY_LEN)

        val rc = nativeDcDeriveSessionKeys(masterKey, sessionId, keyC2S, keyS2C)

        if (rc != HS_OK) {
            throw HandshakeException("Не удалось вывести сессионные ключи: $rc")
        }

        return SessionKeys(keyC2S = keyC2S, keyS2C = keyS2C)
    }

    /** Выводит ключи сессии из master_key, session_id и эфемерных ECDH-ключей (v2).
     *  eph_pub_c и eph_pub_s возвращаются сервером/клиентом в рукопожатии. */
    fun deriveSessionKeysV2(
        masterKey: ByteArray,
        sessionId: ByteArray,
        ephPrivC: ByteArray,
        ephPubC: ByteArray,
        ephPubS: ByteArray,
    ): SessionKeys {
        val keyC2S = ByteArray(DC_KEY_LEN)
        val keyS2C = ByteArray(DC_KEY_LEN)
        val rc = nativeDcDeriveSessionKeysV2(masterKey, sessionId, ephPrivC, ephPubC, ephPubS, keyC2S, keyS2C)
        if (rc != HS_OK) throw HandshakeException("Не удалось вывести ECDH-ключи: $rc")
        return SessionKeys(keyC2S = keyC2S, keyS2C = keyS2C)
    }

    /** Генерирует эфемерную пару ECDH (приватный, публичный ключ). */
    fun generateEphKeypair(): Pair<ByteArray, ByteArray> {
        val priv = ByteArray(HS_EPH_PRIV_LEN)
        val pub = ByteArray(HS_EPH_PUB_LEN)
        val rc = nativeHsGenerateEphKeypair(priv, pub)
        if (rc != HS_OK) throw HandshakeException("Не удалось сгенерировать эфемерную пару: $rc")
        return priv to pub
    }

    /** Вычисляет общий секрет ECDH по своему приватному и чужому публичному ключу. */
    fun computeSharedSecret(ephPrivC: ByteArray, ephPubS: ByteArray): ByteArray {
        // The shared secret is sized to HS_EPH_PUB_LEN (32 bytes).
        val shared = ByteArray(HS_EPH_PUB_LEN)
        val rc = nativeHsComputeSharedSecret(ephPrivC, ephPubS, shared)
        if (rc != HS_OK) throw HandshakeException("Не удалось вычислить общий секрет ECDH: $rc")
        return shared
    }

    // ============ Работа с tar.gz архивом ============

    /**
     * Возвращает отсортированный список имён файлов .key в .tar.gz архиве
     */
    fun listKeysInTarGz(archivePath: String): List<String> {
        // Directory parts are dropped, so the same key name in two folders is listed once. The
        // sort is by string, not by date: "01.02.yyyy" sorts before "02.01.yyyy".
        return TarGz.listKeys(java.io.File(archivePath))
            .map { it.removePrefix("./").substringAfterLast('/') }
            .filter { it.endsWith(".key", ignoreCase = true) }
            .distinct()
            .sorted()
    }

    /**
     * Извлекает файл ключа из tar.gz архива
     */
    fun extractKeyFromTarGz(archivePath: String, keyFilename: String, destPath: String): Boolean {
        return TarGz.extractFile(
            java.io.File(archivePath),
            keyFilename,
            java.io.File(destPath),
        )
    }

    /**
     * The result uses the same "dd.MM.yyyy" UTC format as the local path, so both select the same
     * key file name.
     */
    private fun fetchOnlineDate(): String {
        // Источник сетевой даты — ONLINE_DATE_URL. Любая ошибка (нет сети, HTTP не 200,
        // отсутствующий/нечитаемый заголовок Date) пробрасывается наружу, а вызывающий
        // (extractKeyForCurrentDate) перехватывает исключение финальным запасным путём —
        // локальной датой в UTC.
        val connection = java.net.URL(ONLINE_DATE_URL)
            .openConnection() as javax.net.ssl.HttpsURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            val code = connection.responseCode
            // Any non-200 status counts as failure, and the caller falls back to the local date.
            if (code != HttpURLConnection.HTTP_OK) throw RuntimeException("HTTP $code")

            val dateHeader = connection.getHeaderField("Date")
            if (dateHeader.isNullOrBlank()) throw RuntimeException("В ответе нет заголовка Date")

            // Формат заголовка: "Mon, 01 Jul 2024 10:00:00 GMT"
            val parseFmt = SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US,
            ).apply { timeZone = TimeZone.getTimeZone("GMT") }

            val date = parseFmt.parse(dateHeader)
                ?: throw RuntimeException("Не удалось разобрать заголовок Date: $dateHeader")

            val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return fmt.format(date)
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Извлекает ключ для текущей даты из tar.gz архива
     * Возвращает master_key или бросает исключение
     *
     * @param dateSource Источник даты для выбора ключа:
     *   - [DateSource.NETWORK]: берётся Date из заголовка HTTP-ответа ONLINE_DATE_URL (HEAD, по умолчанию Google)
     *   - [DateSource.LOCAL]: локальная дата устройства в UTC
     */
    fun extractKeyForCurrentDate(
        archivePath: String,
        destDir: String,
        dateSource: DateSource,
    ): ByteArray {
        // UTC and Locale.US keep the name in ASCII digits and independent of the device zone. The
        // local and network paths must produce the same "dd.MM.yyyy" text.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val dateStr = when (dateSource) {
            DateSource.NETWORK -> {
                try {
                    fetchOnlineDate()
                } catch (e: Exception) {
                    // Сетевая дата недоступна — берём локальную дату в UTC.
                    val fallback = dateFormat.format(Date())
                    Log.w(TAG, "Не удалось получить сетевую дату, используется локальная UTC: $fallback", e)
                    fallback
                }
            }
            DateSource.LOCAL -> {
                val localDate = dateFormat.format(Date())
                Log.i(TAG, "Using local UTC date for key loading: $localDate")
                localDate
            }
        }
        // This name must match the pattern in deleteExtractedKeys, or the extracted copy would not
        // be swept up.
        val keyFilename = "$dateStr.key"

        val destFile = java.io.File(destDir, keyFilename)
        // The mkdirs result is not checked. A missing directory shows up as an extraction failure.
        destFile.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }

        // On failure the archive is listed only to build the message. A listing error becomes an
        // empty list, so the original "no key" error is the one thrown.
        if (!extractKeyFromTarGz(archivePath, keyFilename, destFile.absolutePath)) {
            // Пояснение для сообщения об ошибке: перечисляем, какие ключи вообще есть
            // в архиве (сбой разбора — не повод валить загрузку).
            val available = runCatching { listKeysInTarGz(archivePath) }.getOrDefault(emptyList())
            val hint = if (available.isEmpty()) {
                "файлы .key не найдены"
            } else {
                "доступно ключей: ${available.size}, например: ${available.take(5).joinToString(", ")}"
            }
            throw RuntimeException("В архиве нет ключа на $dateStr (ожидался $keyFilename; $hint)")
        }

        return try {
            val actualSize = destFile.length()
            // The key file must be exactly HS_MASTER_KEY_LEN (32) bytes. Anything else is rejected
            // before the native load.
            if (actualSize != HS_MASTER_KEY_LEN.toLong()) {
                throw RuntimeException("Некорректный файл ключа $keyFilename: $actualSize байт (ожидалось $HS_MASTER_KEY_LEN)")
            }

            loadMasterKeyFromFile(destFile)
        } finally {
            // The extracted file is deleted even when the size check or the load throws, so the
            // key is kept only in the returned array.
            if (destFile.exists() && !destFile.delete()) {
                Log.w(TAG, "Не удалось удалить временный файл ключа")
            }

            // Удаляем остальные извлечённые файлы ключей из каталога
            deleteExtractedKeys(java.io.File(destDir))
        }
    }

    /**
     * Удаляет файлы ключей вида ДД.ММ.ГГГГ.key из указанной директории
     */
    private fun deleteExtractedKeys(dir: java.io.File) {
        val keyPattern = Regex("""^\d{2}\.\d{2}\.\d{4}\.key$""")
        dir.listFiles()
            ?.filter { it.isFile && keyPattern.matches(it.name) }
            ?.forEach { file -> file.delete() }
    }

    // ============ Native методы ============

    /** Инициализация спилла. Возвращает 0 при успехе, иначе код ошибки. */
    external fun nativeHsInit(): Int

    external fun nativeVerifyEd25519(
        publicKey: ByteArray,
        signature: ByteArray,
        data: ByteArray,
    ): Int

    external fun nativeHsLoadKeyFile(
        path: String,
        outKey: ByteArray,
    ): Int

    external fun nativeHsBuildPacketMem(
        masterKey: ByteArray,
        configText: String,
        outPacket: ByteArray,
        outLen: IntArray,
        flags: Int,
    ): Int

    external fun nativeHsParsePacketMem(
        masterKey: ByteArray,
        packet: ByteArray,
        pktLen: Int,
        outJson: ByteArray,
        jsonCap: Int,
        jsonLen: IntArray,
    ): Int

    external fun nativeHsConfGetServer(
        configText: String,
        outHost: ByteArray,
        hostCap: Int,
        outPort: IntArray,
    ): Int

    external fun getHsMasterKeyLen(): Int

    external fun getHsMaxPacket(): Int

    external fun getDcKeyLen(): Int

    external fun getDcMaxPacket(): Int

    external fun getDcMaxPayload(): Int

    external fun nativeDcDeriveSessionKeys(
        masterKey: ByteArray,
        sessionId: ByteArray,
        outKeyC2S: ByteArray,
        outKeyS2C: ByteArray,
    ): Int

    external fun nativeDcDeriveSessionKeysV2(
        masterKey: ByteArray,
        sessionId: ByteArray,
        ephPrivC: ByteArray,
        ephPubC: ByteArray,
        ephPubS: ByteArray,
        outKeyC2S: ByteArray,
        outKeyS2C: ByteArray,
    ): Int

    external fun nativeHsGenerateEphKeypair(
        outPriv: ByteArray,
        outPub: ByteArray,
    ): Int

    external fun nativeHsComputeSharedSecret(
        priv: ByteArray,
        peerPub: ByteArray,
        outShared: ByteArray,
    ): Int

    external fun nativeUcDeriveKeys(
        keyC2S: ByteArray,
        keyS2C: ByteArray,
        outC2S: ByteArray,
        outS2C: ByteArray,
    ): Int

    external fun nativeUcSeal(
        key: ByteArray,
        msgType: Int,
        json: ByteArray,
        data: ByteArray,
        outPacket: ByteArray,
        outLen: IntArray,
    ): Int

    external fun nativeUcOpen(
        key: ByteArray,
        packet: ByteArray,
        outPlain: ByteArray,
        outLen: IntArray,
    ): Int

    external fun getUcChunkSize(): Int

    external fun getUcMaxPlaintext(): Int

    external fun getUcMaxJson(): Int

    external fun nativeDcSendMessage(
        keyC2S: ByteArray,
        message: ByteArray,
    ): Array<ByteArray>

    external fun nativeDcEndpointCreate(keyS2C: ByteArray): Long

    external fun nativeDcEndpointReceive(
        handle: Long,
        packet: ByteArray,
    ): ByteArray?

    external fun nativeDcEndpointDestroy(handle: Long)

}
