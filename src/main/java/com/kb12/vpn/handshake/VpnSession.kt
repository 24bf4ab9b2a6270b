/*
 * Groups what HandshakeManager.connect returns: open socket, session keys, resolved response and
 * client config.
 */
package com.kb12.vpn.handshake

import com.kb12.vpn.crypto.ClientConfig
import com.kb12.vpn.crypto.HandshakeResponse
import com.kb12.vpn.crypto.SessionKeys
import java.net.Socket

data class VpnSession(
    val socket: Socket,
    val keys: SessionKeys,
    val response: HandshakeResponse,
    val config: ClientConfig
)
