// Stand-in for the crypto of kb12_core's "spilla" library: the one place where the kb12_core
// stand-in (ShadowSpillaNative) and the VPN server stand-in (Kb12VpnServer) seal packets and derive
// keys, so both ends agree. JDK only: X25519 (SunEC), ChaCha20-Poly1305 (SunJCE), HKDF-SHA256.
package com.kb12.stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SpillaCrypto {
    const val KEY_LEN = 32
    private const val NONCE_LEN = 12
    private val BASE_POINT = ByteArray(KEY_LEN).also { it[0] = 9 }
    private val random = SecureRandom()

    /** Seals [plain] with a 32-byte key: random nonce, then ChaCha20-Poly1305 text and tag. */
    fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = randomBytes(NONCE_LEN)
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain)
    }

    /** Opens a packet made by [seal]; throws GeneralSecurityException when it doesn't open. */
    fun open(key: ByteArray, packet: ByteArray): ByteArray {
        if (packet.size < NONCE_LEN) throw AEADBadTagException("Packet too short")
        val cipher = cipher(Cipher.DECRYPT_MODE, key, packet.copyOf(NONCE_LEN))
        return cipher.doFinal(packet, NONCE_LEN, packet.size - NONCE_LEN)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray) =
        Cipher.getInstance("ChaCha20-Poly1305", "SunJCE").apply {
            init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        }

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    /** X25519 private key (raw 32 bytes; clamped by the agreement itself). */
    fun newPrivateKey(): ByteArray = randomBytes(KEY_LEN)

    fun publicKey(privateKey: ByteArray): ByteArray = x25519(privateKey, BASE_POINT)

    /** RFC 7748 X25519 of raw little-endian keys. */
    fun x25519(privateKey: ByteArray, peerPublic: ByteArray): ByteArray {
        val keys = KeyFactory.getInstance("XDH", "SunEC")
        val own = keys.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey))
        // The u-coordinate is little-endian with its top bit masked.
        val u = peerPublic.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() }
        val peer = keys.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, u)))
        return KeyAgreement.getInstance("XDH", "SunEC").run {
            init(own)
            doPhase(peer, true)
            generateSecret()
        }
    }

    /**
     * Session keys (client-to-server, server-to-client): HKDF-SHA256 of [secret] salted with the
     * session id; [context] (both public keys in v2) binds them to the exchange.
     */
    fun sessionKeys(secret: ByteArray, sessionId: ByteArray, context: ByteArray = ByteArray(0)) =
        hkdf(secret, sessionId, "kb12 c2s".toByteArray() + context) to
            hkdf(secret, sessionId, "kb12 s2c".toByteArray() + context)

    /** v2 secret: X25519 of own private and peer public key, then the master key. */
    fun ecdhSecret(masterKey: ByteArray, privateKey: ByteArray, peerPublic: ByteArray) =
        x25519(privateKey, peerPublic) + masterKey

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val prk = hmac(salt, ikm)
        // One HMAC block covers the 32-byte output.
        return hmac(prk, info + 1.toByte()).copyOf(KEY_LEN)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
