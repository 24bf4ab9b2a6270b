// Stand-in for kb12_core's spilla natives behind SpillaNative (a Robolectric shadow): the calls
// that the Kotlin code makes, with real crypto from SpillaCrypto.
package com.kb12.stubs

import com.kb12.vpn.crypto.SpillaNative
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_ERR_CONF
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_ERR_DECRYPT
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_ERR_IO
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_ERR_KEY
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_ERR_LEN
import com.kb12.vpn.crypto.SpillaNative.Companion.HS_OK
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SpillaNative::class)
class ShadowSpillaNative {
    @Implementation
    fun nativeHsInit(): Int = HS_OK

    @Implementation
    fun nativeHsLoadKeyFile(path: String, outKey: ByteArray): Int {
        val key = try {
            File(path).readBytes()
        } catch (e: IOException) {
            return HS_ERR_IO
        }
        if (key.size != SpillaNative.HS_MASTER_KEY_LEN || outKey.size < key.size) return HS_ERR_LEN
        key.copyInto(outKey)
        return HS_OK
    }

    @Implementation
    fun nativeHsBuildPacketMem(
        masterKey: ByteArray,
        configText: String,
        outPacket: ByteArray,
        outLen: IntArray,
        flags: Int,
    ): Int {
        if (masterKey.size != SpillaCrypto.KEY_LEN) return HS_ERR_KEY
        val packet = SpillaCrypto.seal(masterKey, configText.toByteArray())
        if (packet.size > outPacket.size) return HS_ERR_LEN
        packet.copyInto(outPacket)
        outLen[0] = packet.size
        return HS_OK
    }

    @Implementation
    fun nativeHsParsePacketMem(
        masterKey: ByteArray,
        packet: ByteArray,
        pktLen: Int,
        outJson: ByteArray,
        jsonCap: Int,
        jsonLen: IntArray,
    ): Int {
        val json = try {
            SpillaCrypto.open(masterKey, packet.copyOf(pktLen))
        } catch (e: GeneralSecurityException) {
            return HS_ERR_DECRYPT
        }
        if (json.size > jsonCap) return HS_ERR_LEN
        json.copyInto(outJson)
        jsonLen[0] = json.size
        return HS_OK
    }

    /** Host of the server= line, NUL-terminated, "[v6]:port" too; port 0 when there is none. */
    @Implementation
    fun nativeHsConfGetServer(configText: String, outHost: ByteArray, hostCap: Int, outPort: IntArray): Int {
        val server = configText.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("server=") }?.removePrefix("server=") ?: return HS_ERR_CONF
        val (host, port) = if (server.startsWith("[")) {
            server.substringAfter('[').substringBefore(']') to server.substringAfter("]:", "")
        } else {
            server.substringBefore(':') to server.substringAfter(':', "")
        }
        val bytes = host.toByteArray()
        if (bytes.isEmpty()) return HS_ERR_CONF
        if (bytes.size >= hostCap) return HS_ERR_LEN
        bytes.copyInto(outHost)
        outHost[bytes.size] = 0
        outPort[0] = port.toIntOrNull() ?: 0
        return HS_OK
    }

    @Implementation
    fun nativeDcDeriveSessionKeys(
        masterKey: ByteArray,
        sessionId: ByteArray,
        outKeyC2S: ByteArray,
        outKeyS2C: ByteArray,
    ): Int {
        if (masterKey.size != SpillaCrypto.KEY_LEN) return HS_ERR_KEY
        return putKeys(SpillaCrypto.sessionKeys(masterKey, sessionId), outKeyC2S, outKeyS2C)
    }

    @Implementation
    fun nativeDcDeriveSessionKeysV2(
        masterKey: ByteArray,
        sessionId: ByteArray,
        ephPrivC: ByteArray,
        ephPubC: ByteArray,
        ephPubS: ByteArray,
        outKeyC2S: ByteArray,
        outKeyS2C: ByteArray,
    ): Int {
        if (masterKey.size != SpillaCrypto.KEY_LEN) return HS_ERR_KEY
        val secret = try {
            SpillaCrypto.ecdhSecret(masterKey, ephPrivC, ephPubS)
        } catch (e: GeneralSecurityException) {
            return HS_ERR_KEY
        }
        return putKeys(SpillaCrypto.sessionKeys(secret, sessionId, ephPubC + ephPubS), outKeyC2S, outKeyS2C)
    }

    private fun putKeys(keys: Pair<ByteArray, ByteArray>, outKeyC2S: ByteArray, outKeyS2C: ByteArray): Int {
        keys.first.copyInto(outKeyC2S)
        keys.second.copyInto(outKeyS2C)
        return HS_OK
    }

    @Implementation
    fun nativeHsGenerateEphKeypair(outPriv: ByteArray, outPub: ByteArray): Int {
        val privateKey = SpillaCrypto.newPrivateKey()
        privateKey.copyInto(outPriv)
        SpillaCrypto.publicKey(privateKey).copyInto(outPub)
        return HS_OK
    }

    @Implementation
    fun nativeHsComputeSharedSecret(priv: ByteArray, peerPub: ByteArray, outShared: ByteArray): Int {
        try {
            SpillaCrypto.x25519(priv, peerPub).copyInto(outShared)
        } catch (e: GeneralSecurityException) {
            return HS_ERR_KEY
        }
        return HS_OK
    }
}
