/*
 * Implements the RC4 stream cipher with a configurable number of initial keystream bytes thrown
 * away. The constructor runs key scheduling and then the drop. Each process call advances the
 * shared s, i and j state, so successive calls continue one keystream, and encrypting and
 * decrypting are the same operation.
 */
package online.dm27.epeius.data.crypto

class RC4Cipher(key: ByteArray, drop: Int = 1024) {
    private val s = IntArray(256)
    private var i = 0
    private var j = 0

    init {
        for (k in 0 until 256) s[k] = k
        // This local j shadows the field, so the field j is still 0 when keystream generation
        // starts.
        var j = 0
        for (k in 0 until 256) {
            // An empty key makes k % key.size throw ArithmeticException.
            val keyByte = key[k % key.size].toInt() and 0xFF
            j = (j + s[k] + keyByte) and 0xFF
            val tmp = s[k]
            s[k] = s[j]
            s[j] = tmp
        }
        // A drop of 0 skips nothing, and a negative drop throws NegativeArraySizeException.
        val dropBuf = ByteArray(drop)
        process(dropBuf)
    }

    fun process(data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        for (k in data.indices) {
            i = (i + 1) and 0xFF
            j = (j + s[i]) and 0xFF
            val tmp = s[i]
            s[i] = s[j]
            s[j] = tmp
            val t = (s[i] + s[j]) and 0xFF
            out[k] = (data[k].toInt() xor s[t]).toByte()
        }
        return out
    }
}
