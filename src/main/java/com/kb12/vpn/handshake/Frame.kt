/*
 * One tunnel frame as FrameCodec.readFrame returns it: type byte and payload.
 */
package com.kb12.vpn.handshake

data class Frame(
    val type: Byte,
    val data: ByteArray
)
