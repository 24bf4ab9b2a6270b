/*
 * Holds the client's server, addressing, keepalive and protocol settings as an immutable data
 * class, and toConfigText renders them as newline-terminated key=value lines. Only serverHost
 * lacks a default, and default() supplies one. The output order is fixed, and only the two IPv6
 * lines can be left out.
 */
package com.kb12.vpn.crypto

/**
 * Client configuration with defaults for every parameter.
 */
data class ClientConfig(
    val serverHost: String,
    val serverPort: Int = 41678,
    val desiredIp: String = "10.8.0.7",
    val desiredIp6: String = "",
    val dnsServers: List<String> = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9"),
    val keepaliveInterval: Int = 25,
    val keepaliveTimeout: Int = 75,
    val defaultRoute: Boolean = true,
    val protocolMajor: Int = 1,
    val protocolMinor: Int = 1,
    val programMajor: Int = 0,
    val programMinor: Int = 1,
    val messageType: String = "request",
    val assignedIp: String = "0.0.0.0",
    val assignedIp6: String = "::",
    val sessionId: String = "random",
    val sequence: Long = 0,
    val padLen: String = "random",
    /** 0=LOCAL, 1=NETWORK */
    val dateSource: DateSource = DateSource.LOCAL
) {
    /** Serializes the config as key=value lines; IPv6 hosts are bracketed. */
    fun toConfigText(): String {
        val sb = StringBuilder()
        // A colon marks an IPv6 literal, so the host is bracketed to keep its colons apart from
        // the port: "::1" with port 443 gives server=[::1]:443.
        if (serverHost.contains(':')) {
            sb.append("server=[$serverHost]:$serverPort\n")
        } else {
            sb.append("server=$serverHost:$serverPort\n")
        }
        sb.append("protocol_major=$protocolMajor\n")
        sb.append("protocol_minor=$protocolMinor\n")
        sb.append("program_major=$programMajor\n")
        sb.append("program_minor=$programMinor\n")
        sb.append("message_type=$messageType\n")
        sb.append("default_route=${if (defaultRoute) 1 else 0}\n")
        sb.append("desired_ip=$desiredIp\n")
        // A blank desiredIp6, which is the default, drops this line, while desiredIp is always
        // written.
        if (desiredIp6.isNotBlank()) sb.append("desired_ip6=$desiredIp6\n")
        sb.append("assigned_ip=$assignedIp\n")
        // assignedIp6 defaults to "::", so this line appears unless it is set blank.
        if (assignedIp6.isNotBlank()) sb.append("assigned_ip6=$assignedIp6\n")
        // An empty list still writes the key, as "dns=".
        sb.append("dns=${dnsServers.joinToString(",")}\n")
        sb.append("keepalive_interval=$keepaliveInterval\n")
        sb.append("keepalive_timeout=$keepaliveTimeout\n")
        sb.append("session_id=$sessionId\n")
        sb.append("sequence=$sequence\n")
        sb.append("pad_len=$padLen\n")
        // Written as the integer code, not the enum name.
        sb.append("date_source=${dateSource.value}\n")
        return sb.toString()
    }

    companion object {
        fun default() = ClientConfig(serverHost = "203.0.113.10")
    }
}
