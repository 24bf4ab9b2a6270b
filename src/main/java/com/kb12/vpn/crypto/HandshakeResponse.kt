/*
 * Parses a server handshake reply from JSON text into an immutable record of assigned addresses,
 * session id, keepalive timing, DNS servers and routing flag. Each field is pulled out by its own
 * regex over the raw text rather than by a JSON parser, so the first match for a key anywhere in
 * the text wins. Missing optional fields fall back to fixed defaults, while a missing session_id
 * or one that does not decode to 16 bytes aborts with HandshakeException.
 */
package com.kb12.vpn.crypto

data class HandshakeResponse(
    val assignedIp: String,
    val assignedIp6: String,
    val sessionId: ByteArray,
    val keepaliveInterval: Int,
    val keepaliveTimeout: Int,
    val dnsServers: List<String>,
    val defaultRoute: Boolean,
    val messageType: Int = 0,
    val protocolMinor: Int = 0,
    val ephPubC: String? = null,
    val ephPubS: String? = null,
) {
    companion object {
        fun fromJson(json: String): HandshakeResponse {
            fun parseString(field: String): String? {
                // Captures up to the next double quote, so a value containing an escaped quote is
                // cut short there.
                val pattern = """"$field"\s*:\s*"([^"]*)"""".toRegex()
                return pattern.find(json)?.groupValues?.get(1)
            }

            fun parseInt(field: String): Int? {
                val pattern = """"$field"\s*:\s*(\d+)""".toRegex()
                // Only unsigned digit runs match; a value too large for Int gives null from
                // toIntOrNull, so the caller's default is used.
                return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull()
            }

            fun parseBoolean(field: String): Boolean? {
                val pattern = """"$field"\s*:\s*(true|false|0|1)""".toRegex()
                val value = pattern.find(json)?.groupValues?.get(1) ?: return null
                // Accepts true/false or 1/0; e.g. "default_route": 0 yields false, while "yes"
                // matches nothing and yields null.
                return value == "true" || value == "1"
            }

            fun parseStringArray(field: String): List<String>? {
                // Array content ends at the first closing bracket and only quoted items are kept,
                // so unquoted numbers inside are ignored.
                val pattern = """"$field"\s*:\s*\[([^\]]*)\]""".toRegex()
                val groupValues = pattern.find(json)?.groupValues ?: return null
                val arrayContent = groupValues[1]
                val stringPattern = """"([^"]*)"""".toRegex()
                return stringPattern.findAll(arrayContent).map { it.groupValues[1] }.toList()
            }

            val assignedIp = parseString("assigned_ip") ?: "0.0.0.0"
            val assignedIp6 = parseString("assigned_ip6") ?: ""
            val sessionIdHex = parseString("session_id") ?: throw HandshakeException("В ответе нет session_id")
            val sessionId = SpillaNative.hexToBytes(sessionIdHex)
            if (sessionId.size != 16) {
                throw HandshakeException("Некорректный session_id в ответе")
            }

            val keepaliveInterval = parseInt("keepalive_interval") ?: 25
            val keepaliveTimeout = parseInt("keepalive_timeout") ?: 75
            val defaultRoute = parseBoolean("default_route") ?: true
            val dnsServers = parseStringArray("dns")
                ?.filter { it.isNotBlank() }
                ?.take(3)
                ?: emptyList()
            val protocolMinor = parseInt("protocol_minor") ?: 0
            val messageType = parseInt("message_type") ?: 0
            val ephPubC = parseString("eph_pub_c")
            val ephPubS = parseString("eph_pub_s")

            return HandshakeResponse(
                assignedIp = assignedIp,
                assignedIp6 = assignedIp6,
                sessionId = sessionId,
                keepaliveInterval = keepaliveInterval,
                keepaliveTimeout = keepaliveTimeout,
                dnsServers = dnsServers,
                defaultRoute = defaultRoute,
                messageType = messageType,
                protocolMinor = protocolMinor,
                ephPubC = ephPubC,
                ephPubS = ephPubS,
            )
        }
    }
}
