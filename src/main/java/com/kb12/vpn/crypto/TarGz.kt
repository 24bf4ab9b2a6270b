/*
 * Reads a gzip-compressed tar archive as one forward-only stream, walking 512-byte headers and
 * passing each regular file's body to a visitor callback. The callback's Action reply tells the
 * walker how many bytes still have to be skipped before the next header. The public entry points
 * all build on this walk: one buffers client.conf and parses its key=value lines into
 * ClientConfig, one collects .key entry names, and one copies a single matching entry to disk. The
 * stream is never rewound, so a visitor must leave it exactly where its Action reply says it did.
 */
package com.kb12.vpn.crypto

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Минимальный ридер tar.gz: gzip поверх обычного tar.
 * Поддерживаем USTAR и GNU long name (L); PAX-заголовки пропускаем.
 */
object TarGz {

    /**
     * Headers and file bodies are both aligned to this block size, and paddingFor and paddedSize
     * depend on it.
     */
    private const val BLOCK_SIZE = 512
    // GNU long name тоже занимает целые блоки — длину берём из самого поля size.
    private const val MAX_LONG_NAME = 64 * 1024L

    /**
     * SKIP means the visitor read nothing, so the whole padded body is skipped. CONSUMED means it
     * read exactly size bytes, so only the padding remains. STOP ends the walk at once.
     */
    enum class Action { SKIP, CONSUMED, STOP }

    /** Обходит все обычные файлы в архиве, передавая (полный путь, размер, поток). */
    private fun forEachRegularFile(
        archive: File,
        visitor: (name: String, size: Long, input: InputStream) -> Action
    ) {
        if (!archive.isFile) throw IOException("Архив не найден: ${archive.absolutePath}")

        FileInputStream(archive).use { file -> GZIPInputStream(BufferedInputStream(file)).use { gz ->
            val header = ByteArray(BLOCK_SIZE)
            // Set by an 'L' entry and applied only to the header that comes next.
            var pendingLongName: String? = null

            while (true) {
                // A result of 0 means the gzip stream ended cleanly on a block boundary without
                // end-of-archive blocks.
                val read = readFully(gz, header)
                if (read == 0) break // конец потока
                // A partial header means the archive was cut off in the middle of a block.
                if (read < BLOCK_SIZE) throw IOException("Повреждён заголовок tar")

                // Нулевой блок означает конец архива.
                val isZeroBlock = header.all { it == 0.toByte() }
                if (isZeroBlock) break

                val name = header.readCString(0, 100)
                // The size is stored as octal text, so "00000001750" becomes 1000.
                val size = header.readSize(124, 12)
                val typeFlag = header[156].toInt() and 0xff

                // USTAR помещает префикс длиной до 155 байт в поле 345.
                val prefix = header.readCString(345, 155)
                // For example, prefix "a/b" and name "c.txt" become "a/b/c.txt".
                val fullName = if (prefix.isEmpty()) name else "$prefix/$name"

                if (typeFlag == 'L'.code) {
                    // GNU long name: тело блоков — и есть полное имя следующего файла.
                    if (size < 0 || size > MAX_LONG_NAME) throw IOException("Некорректная длина GNU long name: $size")
                    // At this point size is at most 65536, so toInt cannot overflow.
                    val data = ByteArray(size.toInt())
                    if (readFully(gz, data) != data.size) throw IOException("Повреждено GNU long name")
                    pendingLongName = String(data, Charsets.UTF_8).trimEnd('\u0000')
                    // For example, a 101-byte name body is followed by 411 padding bytes.
                    skipFully(gz, paddingFor(size))
                    continue
                }

                // A pending long name replaces the header's own name, and it is cleared even if
                // this entry is not a regular file.
                val entryName = pendingLongName ?: fullName
                pendingLongName = null

                // '0', NUL (older tar) and '7' are all treated as regular files. The visitor gets
                // the raw gzip stream, which is not limited to size bytes.
                if (typeFlag == '0'.code || typeFlag == 0 || typeFlag == '7'.code) {
                    when (visitor(entryName, size, gz)) {
                        Action.SKIP -> skipFully(gz, paddedSize(size))
                        Action.CONSUMED -> skipFully(gz, paddingFor(size))
                        // Returning here leaves both use blocks, so the streams are closed.
                        Action.STOP -> return
                    }
                } else if (typeFlag != 'g'.code && typeFlag != 'x'.code) {
                    // Directories, links and other types are skipped by their size field, which is
                    // often 0.
                    skipFully(gz, paddedSize(size))
                } else {
                    // PAX-заголовки пропускаем целиком.
                    skipFully(gz, paddedSize(size))
                }
            }
        } }
    }

    /**
     * Returns the text after the prefix on the first trimmed line that starts with it. Whitespace
     * right after the "=" is kept.
     */
    private fun extractString(text: String, prefix: String): String? {
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith(prefix)) {
                return trimmed.substring(prefix.length)
            }
        }
        return null
    }

    /**
     * For the "server=" prefix only the part after the last colon is parsed, so
     * "server=[::1]:5000" gives 5000. Any unparseable value gives null.
     */
    private fun extractInt(text: String, prefix: String): Int? {
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith(prefix)) {
                val rest = trimmed.substring(prefix.length).trim()
                // server=host:port или server=[ipv6]:port
                val raw = if (prefix == "server=" && rest.contains(":")) {
                    val portIdx = rest.lastIndexOf(":")
                    if (portIdx >= 0) rest.substring(portIdx + 1) else rest
                } else rest
                return raw.toIntOrNull()
            }
        }
        return null
    }

    /**
     * For example, "sequence=42" gives 42, and non-numeric text gives null, so the caller's
     * default applies.
     */
    private fun extractLong(text: String, prefix: String): Long? {
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith(prefix)) {
                return trimmed.substring(prefix.length).trim().toLongOrNull()
            }
        }
        return null
    }

    /** Достаёт и парсит client.conf из архива. */
    fun extractClientConfig(archive: File): ClientConfig {
        var raw: String? = null
        // Matches "client.conf" with or without "./", or any entry whose basename is client.conf.
        // The first match wins.
        forEachRegularFile(archive) { name, size, input ->
            if (name.removePrefix("./") == "client.conf" || name == "client.conf" ||
                name.substringAfterLast('/') == "client.conf"
            ) {
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var remaining = size
                // Reads exactly size bytes, because the stream continues into padding and later
                // entries.
                while (remaining > 0) {
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (n < 0) throw IOException("Unexpected end of archive")
                    out.write(buf, 0, n)
                    remaining -= n
                }
                raw = out.toString(Charsets.UTF_8)
                // Stops the walk, so later entries are never read.
                return@forEachRegularFile Action.STOP
            }
            Action.SKIP
        }
        // raw is still null only if no entry matched.
        val text = raw ?: throw IOException("client.conf не найден в архиве")
        return parseClientConfig(text)
    }

    private fun parseClientConfig(text: String): ClientConfig {
        val server = extractString(text, "server=") ?: throw IllegalArgumentException("server не указан в client.conf")
        
        // IPv6 формат может быть [addr]:port — парсим аккуратно.
        val serverHost: String
        val serverPort: Int
        // "[2001:db8::1]:443" gives host "2001:db8::1" and port 443, while "[::1]" falls back to
        // port 41678. A missing bracket (-1) or "[]" (1) is rejected.
        if (server.startsWith("[")) {
            val closingBracket = server.indexOf(']')
            if (closingBracket <= 1) throw IllegalArgumentException("Некорректный адрес сервера: $server")
            serverHost = server.substring(1, closingBracket)
            serverPort = server.substring(closingBracket + 1).removePrefix(":").toIntOrNull() ?: 41678
        } else {
            // "host:5000" gives port 5000. Without a colon, substringAfter returns the whole
            // string, which usually fails to parse, so the port becomes 41678.
            serverHost = server.substringBefore(":")
            serverPort = server.substringAfter(":").toIntOrNull() ?: 41678
        }
        
        // Only the value 1 enables it, and any other number disables it. If the key is missing or
        // not numeric, the default is true.
        val defaultRoute = extractInt(text, "default_route=")?.let { it == 1 } ?: true
        val desiredIp = extractString(text, "desired_ip=") ?: "10.8.0.7"
        val desiredIp6 = extractString(text, "desired_ip6=") ?: ""
        val dnsStr = extractString(text, "dns=") ?: "1.1.1.1,8.8.8.8,9.9.9.9"
        val dns = dnsStr.split(",").filter { it.isNotBlank() }
        val keepaliveInterval = extractInt(text, "keepalive_interval=") ?: 25
        val keepaliveTimeout = extractInt(text, "keepalive_timeout=") ?: 75
        
        return ClientConfig(
            serverHost = serverHost,
            serverPort = serverPort,
            desiredIp = desiredIp,
            desiredIp6 = desiredIp6,
            dnsServers = dns,
            keepaliveInterval = keepaliveInterval,
            keepaliveTimeout = keepaliveTimeout,
            defaultRoute = defaultRoute,
            protocolMajor = extractInt(text, "protocol_major=") ?: 1,
            protocolMinor = extractInt(text, "protocol_minor=") ?: 1,
            programMajor = extractInt(text, "program_major=") ?: 0,
            programMinor = extractInt(text, "program_minor=") ?: 1,
            messageType = extractString(text, "message_type=") ?: "request",
            assignedIp = extractString(text, "assigned_ip=") ?: "0.0.0.0",
            assignedIp6 = extractString(text, "assigned_ip6=") ?: "::",
            sessionId = extractString(text, "session_id=") ?: "random",
            sequence = extractLong(text, "sequence=") ?: 0,
            padLen = extractString(text, "pad_len=") ?: "random",
            dateSource = DateSource.fromInt(extractInt(text, "date_source=") ?: 0)
        )
    }

    /** Возвращает список имён ключей (*.key) в архиве. */
    fun listKeys(archive: File): List<String> {
        val keys = mutableListOf<String>()
        // Every entry returns SKIP, so the whole archive is walked and the full paths come back in
        // archive order.
        forEachRegularFile(archive) { name, _, _ ->
            if (name.endsWith(".key", ignoreCase = true)) keys += name
            Action.SKIP
        }
        return keys
    }

    /** Извлекает конкретный файл по имени (или его basename) в dest. */
    fun extractFile(archive: File, wantedName: String, dest: File): Boolean {
        var found = false
        forEachRegularFile(archive) { name, size, input ->
            if (nameMatches(name, wantedName)) {
                // Creates missing parent directories before the output file is opened.
                dest.parentFile?.mkdirs()
                // Copies exactly size bytes, then STOP ends the walk after the first match.
                FileOutputStream(dest).use { copyExactly(input, it, size) }
                found = true
                return@forEachRegularFile Action.STOP
            }
            Action.SKIP
        }
        return found
    }

    // Сравниваем по полному пути (с "./" и без); по basename — только если
    // wantedName не содержит '/'.
    internal fun nameMatches(entryName: String, wantedName: String): Boolean {
        val entryNorm = entryName.removePrefix("./")
        return entryNorm == wantedName ||
            entryName == wantedName ||
            (!wantedName.contains('/') && entryNorm.substringAfterLast('/') == wantedName)
    }

    private fun ByteArray.readCString(offset: Int, length: Int): String {
        // The field ends at the first NUL. A name that fills all 100 bytes has no NUL and is used
        // whole.
        val end = (offset until offset + length).firstOrNull { this[it] == 0.toByte() } ?: (offset + length)
        return String(this, offset, end - offset, Charsets.UTF_8)
    }

    /**
     * NUL and space bytes are skipped wherever they occur, and reading stops at the first
     * non-octal byte. A field that starts with such a byte yields 0.
     */
    private fun ByteArray.readSize(offset: Int, length: Int): Long {
        // Поле в восьмеричной ASCII-записи; завершается NUL или пробелом.
        var value = 0L
        for (i in offset until offset + length) {
            val b = this[i].toInt() and 0xff
            if (b == 0 || b == ' '.code) continue
            if (b !in '0'.code..'7'.code) break
            value = (value shl 3) + (b - '0'.code)
        }
        return value
    }

    private fun paddingFor(size: Long): Long {
        // A size of 1000 leaves remainder 488, so the padding is 24. A size of 1024 needs no
        // padding.
        val rem = size % BLOCK_SIZE
        return if (rem == 0L) 0L else (BLOCK_SIZE - rem)
    }

    /**
     * For example, 1000 becomes 1024, which is the body length in whole blocks.
     */
    private fun paddedSize(size: Long): Long = size + paddingFor(size)

    /**
     * Loops because GZIPInputStream may return fewer bytes than asked. The count is short only at
     * end of stream.
     */
    private fun readFully(input: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val n = input.read(buffer, total, buffer.size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    /**
     * Reads into a scratch buffer instead of calling skip, and throws if the stream ends before
     * size bytes have passed.
     */
    private fun skipFully(input: InputStream, size: Long) {
        var remaining = size
        val buf = ByteArray(8192)
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) throw IOException("Неожиданный конец архива")
            remaining -= n
        }
    }

    /**
     * Writes exactly size bytes and leaves the input at the start of the entry's padding.
     */
    private fun copyExactly(input: InputStream, output: FileOutputStream, size: Long) {
        var remaining = size
        val buf = ByteArray(8192)
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) throw IOException("Неожиданный конец архива")
            output.write(buf, 0, n)
            remaining -= n
        }
    }
}
