/*
 * Checks the app's request signing, payload decryption, watch-frame protocol and model-matching
 * rules. Where it can, each test recomputes the expected value with standard javax.crypto and
 * MessageDigest calls instead of the code's own helpers. The private key string is read by
 * reflection for this purpose. Other cases pin down parsing and matching results on chosen inputs,
 * including inputs that must be refused.
 */
package online.dm27.epeius.data

import online.dm27.epeius.data.ble.Gen2BleProtocol
import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.WatchCompatibility
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecurityAndRulesTest {
    /**
     * get(null) works because the field is static. If the field is renamed, every test here fails
     * at construction with NoSuchFieldException.
     */
    private val secret = EpeiusSecurity::class.java.getDeclaredField("APP_SECRET_KEY")
        .apply { isAccessible = true }.get(null) as String

    /**
     * Lowercase, two digits per byte; a negative byte such as -1 formats as "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun signRequestIsHmacOfTheCanonicalString() {
        val body = "{\"a\":1}".toByteArray()
        // The method is passed in lowercase but the expected string has "POST", so signRequest
        // must uppercase it. The canonical string is method, path, timestamp, nonce and the body's
        // SHA-256 hex, joined by newlines.
        val sig = EpeiusSecurity.signRequest("post", "/api/v1/app/handshake", body)
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val expected = hex(mac.doFinal("POST\n/api/v1/app/handshake\n${sig.timestamp}\n${sig.nonce}\n$bodyHash".toByteArray()))
        assertEquals(expected, sig.signature)
        // The timestamp is in seconds and must be within 5 of the current time.
        assertTrue(Math.abs(sig.timestamp.toLong() - System.currentTimeMillis() / 1000) < 5)
        // Two calls must give different nonces; a null body must also be accepted.
        assertTrue(sig.nonce != EpeiusSecurity.signRequest("GET", "/x", null).nonce)
    }

    @Test
    fun decryptPayloadOpensAesGcmAndRejectsTamperingAndShortInput() {
        // The AES key is the SHA-256 of the key string, so 32 bytes.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES")
        val iv = ByteArray(12) { it.toByte() }
        val plain = "watchface bytes".toByteArray()
        // Sealed layout: 12-byte IV, then ciphertext, then the 16-byte tag from the 128-bit GCM
        // tag length.
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)); iv + doFinal(plain)
        }
        assertArrayEquals(plain, EpeiusSecurity.decryptPayload(sealed))
        // Flipping the low bit of the last byte alters the tag, so decryption must throw
        // AEADBadTagException rather than return data.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
        assertThrowsType(AEADBadTagException::class.java) { EpeiusSecurity.decryptPayload(sealed) }
        // 27 bytes is one less than the 28 that a 12-byte IV plus a 16-byte tag need, so the input
        // is refused before any decryption.
        assertThrowsType(IllegalArgumentException::class.java) { EpeiusSecurity.decryptPayload(ByteArray(27)) }
    }

    @Test
    fun gen2FramesCarryModbusCrcAndBadFramesAreRefused() {
        // 0x4B37 is the published CRC-16/MODBUS check value for "123456789".
        assertEquals(0x4B37, Gen2BleProtocol.calculateCrc16("123456789".toByteArray()))
        val frame = Gen2BleProtocol.buildFrame(Gen2BleProtocol.CMD_UPLOAD_CHUNK, byteArrayOf(1, 2, 3))
        // A 3-byte payload gives an 11-byte frame, and the handshake frame with no payload gives
        // 8. Each frame therefore has 8 bytes around the payload, and byte 2 holds 5 here.
        assertEquals(11, frame.size)
        assertEquals(5, frame[2].toInt())
        val (cmd, payload) = Gen2BleProtocol.parseFrame(frame)!!
        assertEquals(Gen2BleProtocol.CMD_UPLOAD_CHUNK, cmd)
        assertArrayEquals(byteArrayOf(1, 2, 3), payload)
        assertEquals(8, Gen2BleProtocol.buildFrame(Gen2BleProtocol.CMD_HANDSHAKE).size)
        // A changed byte, a changed first byte and a frame cut to 7 bytes must each give null
        // rather than an exception.
        assertNull(Gen2BleProtocol.parseFrame(frame.copyOf().also { it[6] = 9 }))
        assertNull(Gen2BleProtocol.parseFrame(frame.copyOf().also { it[0] = 0 }))
        assertNull(Gen2BleProtocol.parseFrame(frame.copyOf(7)))
    }

    @Test
    fun gen2ChallengeIsPaddedAndEncryptedWithTheAuthKey() {
        val key = ByteArray(16) { (it * 7).toByte() }
        // The key passed is 18 bytes. The result decrypts with its first 16, so only those are
        // used.
        val out = Gen2BleProtocol.encryptChallenge(ByteArray(10) { 1 }, key + byteArrayOf(9, 9))
        val clear = Cipher.getInstance("AES/CBC/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))); doFinal(out)
        }
        // Ten bytes are padded with six bytes of value 6 up to one 16-byte block, and encrypted
        // with AES-CBC and a zero IV.
        assertArrayEquals(ByteArray(10) { 1 } + ByteArray(6) { 6 }, clear)
        // A 32-byte challenge stays 32 bytes: input already a multiple of 16 gets no extra padding
        // block.
        assertEquals(32, Gen2BleProtocol.encryptChallenge(ByteArray(32), key).size)
        // Colons and spaces between hex pairs are skipped.
        assertArrayEquals(byteArrayOf(0xAB.toByte(), 0x01, 0xFF.toByte()), Gen2BleProtocol.hexToBytes("ab:01 ff"))
    }

    @Test
    fun watchfaceCompatibilityKeepsRedmiGenerationsApart() {
        assertEquals("band9_pro", WatchCompatibility.normalizeModelId("Mi Band 9 Pro"))
        assertEquals("rw5", WatchCompatibility.normalizeModelId("Redmi-Watch_5"))
        // The rules are one-way: an rw6 face fits a watch named by its full name that normalizes
        // to rw5, but an rw5-era face does not fit rw4. Likewise band10 fits band11 but not the
        // reverse, and "all" or a blank id fits anything.
        assertFalse(WatchCompatibility.isWatchfaceCompatible("rw4", "rw5"))
        assertFalse(WatchCompatibility.isWatchfaceCompatible("rw6", "rw4"))
        assertTrue(WatchCompatibility.isWatchfaceCompatible("rw6", "Redmi Watch 5"))
        assertTrue(WatchCompatibility.isWatchfaceCompatible("all", "band9"))
        assertTrue(WatchCompatibility.isWatchfaceCompatible(" ", "band9"))
        assertTrue(WatchCompatibility.isWatchfaceCompatible("band10", "band11"))
        assertFalse(WatchCompatibility.isWatchfaceCompatible("band11", "band10"))
        assertTrue(WatchCompatibility.isWatchfaceCompatible("gen2_s1_active", "xiaomi watch s1"))
        assertEquals("Redmi Watch 6", WatchCompatibility.getModelDisplayName("redmiwatch6"))
    }

    @Test
    fun supportedWatchesMatchByCodeThenLongestNameThenId() {
        // The model code wins over the name: the name reads as a 4, but the code maps to rw6.
        assertEquals("rw6", SupportedWatches.findMatching("Redmi Watch 4", "MIWEAR.WATCH.O66W")?.id)
        // The longest matching name wins, so "5 Lite" is chosen over "5" and the trailing suffix
        // is ignored.
        assertEquals("rw5_lite", SupportedWatches.findMatching("Redmi Watch 5 Lite 1A2B", null)?.id)
        assertEquals("rw5", SupportedWatches.findMatching("Redmi Watch 5 1A2B", null)?.id)
        assertEquals("band9_pro", SupportedWatches.findMatching(null, "9pro")?.id)
        assertNull(SupportedWatches.findMatching("Phone", null))
        assertTrue(SupportedWatches.isHiddenModel("Redmi Watch 5 Active", null))
        assertFalse(SupportedWatches.isHiddenModel("Redmi Watch 5", "miwear.watch.o65w"))
        assertTrue(SupportedWatches.VISIBLE_WATCHES.none { it.id == "rw5_lite" })
    }

    /**
     * Fails if the block does not throw, and fails with the thrown value in the message if the
     * type is wrong. The final AssertionError is raised outside the try, so the catch never
     * swallows it.
     */
    private fun assertThrowsType(type: Class<out Throwable>, block: () -> Unit) {
        try { block() } catch (t: Throwable) { assertTrue("got $t", type.isInstance(t)); return }
        throw AssertionError("expected ${type.simpleName}")
    }
}
