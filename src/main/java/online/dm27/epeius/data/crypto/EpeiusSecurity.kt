/*
 * Provides the client-side helpers for server traffic: choosing the base URL, a proxy check,
 * signing outgoing requests and decrypting response payloads. signRequest and decryptPayload both
 * derive their keys from the one APP_SECRET_KEY string, so the server must share that exact
 * string. Signing uses the string's raw UTF-8 bytes as an HMAC key, while decryption uses its
 * SHA-256 digest as a 32-byte AES key. Every call builds fresh Mac, MessageDigest or Cipher
 * instances and no field is mutated, so calls need no ordering.
 */
package online.dm27.epeius.data.crypto

import android.content.Context
import android.net.ConnectivityManager
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object EpeiusSecurity {

    private const val XOR_KEY: Byte = 0x5A
    private val OBFUSCATED_BASE_URL_BYTES = byteArrayOf(
        50, 46, 46, 42, 41, 96, 117, 117, 59, 42, 51, 116, 62, 55, 104, 109, 116, 53, 52, 54, 51, 52, 63
    )

    // Общий секрет для HMAC-подписи запросов и ключа расшифровки ответов
    private const val APP_SECRET_KEY = "APP_SECRET_KEY_PLACEHOLDER"

    fun getBaseUrl(): String {
        // Системное свойство epeius.base_url переопределяет адрес сервера (без "/" в конце)
        System.getProperty("epeius.base_url")?.let { return it }
        // Each table byte is XORed with XOR_KEY after widening to Int and then cut back to a byte,
        // so the result has exactly as many bytes as the table.
        val decoded = ByteArray(OBFUSCATED_BASE_URL_BYTES.size)
        for (idx in OBFUSCATED_BASE_URL_BYTES.indices) {
            decoded[idx] = (OBFUSCATED_BASE_URL_BYTES[idx].toInt() xor XOR_KEY.toInt()).toByte()
        }
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * Returns true only when both the http.proxyHost and http.proxyPort system properties are
     * non-empty; every other path, including an exception from the system service, returns false.
     */
    fun isProxyDetected(context: Context): Boolean {
        return try {
            // Простейшие эвристики обнаружения Proxy
            val hostProxy = System.getProperty("http.proxyHost")
            val portProxy = System.getProperty("http.proxyPort")
            if (!hostProxy.isNullOrEmpty() && !portProxy.isNullOrEmpty()) return true

            // VPN_TRANSPORT запрашивается у ConnectivityManager, но на результат не влияет
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            val capabilities = cm?.getNetworkCapabilities(network)
            capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
            false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Подпись запроса: nonce, метка времени (секунды) и HMAC-SHA256 в hex.
     */
    data class RequestSignature(
        val nonce: String,
        val timestamp: String,
        val signature: String
    )

    /**
     * Returns the nonce and timestamp together with the signature, because the server needs both
     * to rebuild the same canonical string and recompute the HMAC.
     */
    fun signRequest(method: String, path: String, bodyBytes: ByteArray?): RequestSignature {
        val nonce = UUID.randomUUID().toString()
        /**
         * Integer division truncates to whole seconds, so 12999 ms becomes "12".
         */
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        
        // Хэш тела (для отсутствующего тела — хэш пустого массива)
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(bodyBytes ?: ByteArray(0))
            .bytesToHex()
        
        // Каноническая строка: METHOD\nPATH\nTIMESTAMP\nNONCE\nBODY_HASH
        val stringToSign = "${method.uppercase(Locale.ROOT)}\n$path\n$timestamp\n$nonce\n$bodyHash"
        
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(APP_SECRET_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        
        val rawHmac = mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8))
        /**
         * A 32-byte HMAC becomes 64 lowercase hex characters.
         */
        val hexSignature = rawHmac.bytesToHex()
        
        return RequestSignature(nonce, timestamp, hexSignature)
    }

    /**
     * Expects the layout nonce(12) + ciphertext + tag(16). If the tag does not match, for example
     * because of a different key or altered bytes, doFinal throws AEADBadTagException.
     */
    fun decryptPayload(encryptedBytes: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256").digest(APP_SECRET_KEY.toByteArray(Charsets.UTF_8))
        val aesKey = SecretKeySpec(digest, "AES")
        
        // Извлекаем nonce (первые 12 байт)
        val gcmNonceSize = 12
        // 28 bytes is the minimum: a 12-byte nonce plus a 16-byte tag around an empty plaintext.
        if (encryptedBytes.size < gcmNonceSize + 16) {
            throw IllegalArgumentException("Payload too short for AES-GCM")
        }
        
        val iv = encryptedBytes.copyOfRange(0, gcmNonceSize)
        // The tag stays attached to the end of this slice, which is the form the GCM cipher reads
        // on decrypt.
        val ciphertext = encryptedBytes.copyOfRange(gcmNonceSize, encryptedBytes.size)
        
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits and matches the 16 bytes reserved in the length check.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, aesKey, spec)
        
        // Тег (последние 16 байт) проверяется в doFinal
        return cipher.doFinal(ciphertext)
    }

    /**
     * Masking with 0xff maps negative bytes to 0..255, so -1 becomes "ff", and one-digit values
     * get a leading zero, so 10 becomes "0a".
     */
    private fun ByteArray.bytesToHex(): String {
        val hexString = StringBuilder(2 * this.size)
        for (i in this.indices) {
            val hex = Integer.toHexString(0xff and this[i].toInt())
            if (hex.length == 1) hexString.append('0')
            hexString.append(hex)
        }
        return hexString.toString()
    }
}
