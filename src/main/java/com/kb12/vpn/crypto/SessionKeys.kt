package com.kb12.vpn.crypto

/**
 * Session keys for each traffic direction.
 */
data class SessionKeys(
    val keyC2S: ByteArray,  // client-to-server key
    val keyS2C: ByteArray,  // server-to-client key
)
