/*
 * Tests FrameCodec. A written frame is checked byte by byte and read back. An empty stream reads
 * as no frame, a truncated frame throws EOFException, and a length outside the allowed range
 * throws IOException.
 */
package com.kb12.vpn.handshake

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameCodecTest {
    /**
     * Reads one frame from the given byte values.
     */
    private fun read(vararg bytes: Int) =
        FrameCodec.readFrame(ByteArrayInputStream(ByteArray(bytes.size) { bytes[it].toByte() }))

    @Test
    fun framesRoundTripAndBrokenFramesAreRefused() {
        val out = ByteArrayOutputStream()
        FrameCodec.writeFrame(out, 2, byteArrayOf(7, 8, 9))
        // The layout is a 4-byte big-endian length covering the type byte plus data, so 1 + 3 = 4,
        // followed by the type and the data.
        assertArrayEquals(byteArrayOf(0, 0, 0, 4, 2, 7, 8, 9), out.toByteArray())
        val frame = FrameCodec.readFrame(ByteArrayInputStream(out.toByteArray()))!!
        assertEquals(2.toByte(), frame.type)
        assertArrayEquals(byteArrayOf(7, 8, 9), frame.data)

        // An empty stream is a clean end and returns null. Running out of bytes partway through
        // the header, the type or the data throws EOFException instead.
        assertNull(read())
        assertThrows(EOFException::class.java) { read(0, 0) }
        assertThrows(EOFException::class.java) { read(0, 0, 0, 2) }
        assertThrows(EOFException::class.java) { read(0, 0, 0, 4, 2, 7) }
        // Length 0, and data of NET_MAX_FRAME + 1 bytes.
        for (length in listOf(intArrayOf(0, 0, 0, 0), intArrayOf(0, 0, 0x10, 2))) {
            val e = assertThrows(IOException::class.java) { read(*length, 2) }
            assertTrue(e.message, e.message!!.startsWith("Некорректная длина кадра"))
        }
    }
}
