/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package com.kb12.vpn.crypto

class HandshakeException(message: String) : RuntimeException(message)
