package com.kb12.vpn.handshake

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Framing кодек для протокола туннеля.
 * Формат кадра:
 * - 4 байта: длина (big-endian, включает байт type + data)
 * - 1 байт: тип кадра (HANDSHAKE/DATA/UPDATE)
 * - N байт: данные кадра
 */
object FrameCodec {

    /**
     * Upper bound on data bytes, excluding the type byte, that readFrame accepts.
     */
    const val NET_MAX_FRAME = 4096

    const val NET_TYPE_HANDSHAKE = 1
    const val NET_TYPE_DATA = 2
    const val NET_TYPE_UPDATE = 3

    // записывает frame в stream одним вызовом write
    fun writeFrame(output: OutputStream, type: Byte, payload: ByteArray) {
        // Example: a 10-byte payload gives len 11 and a 15-byte buffer.
        val len = 1 + payload.size  // +1 — байт type
        val buffer = ByteArray(4 + len)

        // big-endian длина
        buffer[0] = (len ushr 24).toByte()
        buffer[1] = (len ushr 16).toByte()
        buffer[2] = (len ushr 8).toByte()
        buffer[3] = len.toByte()

        // тип кадра
        buffer[4] = type

        // данные
        System.arraycopy(payload, 0, buffer, 5, payload.size)

        output.write(buffer)
    }

    /**
     * Returns null only on end of stream before any length byte; a frame cut off later throws
     * EOFException.
     */
    fun readFrame(input: InputStream): Frame? {
        // читаем 4 байта длины
        val lengthBuffer = ByteArray(4)
        var bytesRead = 0
        while (bytesRead < 4) {
            val read = input.read(lengthBuffer, bytesRead, 4 - bytesRead)
            if (read < 0) {
                // конец потока
                return if (bytesRead == 0) null
                else throw EOFException("Обрыв кадра: получено $bytesRead из 4 байт длины")
            }
            if (read == 0) {
                // прочитано 0 байт, ждём пока что-то появится
                continue
            }
            bytesRead += read
        }

        // big-endian длина
        val length = ((lengthBuffer[0].toInt() and 0xFF) shl 24) or
                ((lengthBuffer[1].toInt() and 0xFF) shl 16) or
                ((lengthBuffer[2].toInt() and 0xFF) shl 8) or
                (lengthBuffer[3].toInt() and 0xFF)

        // A length of 0 gives -1 and is rejected; a length of 1 is a frame with a type and empty
        // data.
        val dataSize = length - 1  // Отнимаем байт типа

        // защита от мусорных/огромных кадров
        if (dataSize < 0 || dataSize > NET_MAX_FRAME) {
            throw IOException("Некорректная длина кадра: $dataSize")
        }

        // читаем тип кадра
        val typeByte = input.read()
        if (typeByte < 0) {
            throw EOFException("Обрыв кадра: нет байта типа")
        }
        val type = typeByte.toByte()

        // данные
        val data = ByteArray(dataSize)
        var dataBytesRead = 0
        while (dataBytesRead < dataSize) {
            val read = input.read(data, dataBytesRead, dataSize - dataBytesRead)
            if (read < 0) {
                throw EOFException(
                    "Обрыв кадра: получено $dataBytesRead из $dataSize байт"
                )
            }
            if (read == 0) {
                // прочитано 0 байт, ждём пока что-то появится
                continue
            }
            dataBytesRead += read
        }

        return Frame(type, data)
    }
}
