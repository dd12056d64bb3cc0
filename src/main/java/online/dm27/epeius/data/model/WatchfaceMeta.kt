/*
 * Describes one watchface file: its name, id, size and raw bytes.
 */
package online.dm27.epeius.data.model

data class WatchfaceMeta(
    val fileName: String,
    val watchfaceId: String,
    val sizeBytes: Long,
    val fileBytes: ByteArray
) {
    // fileBytes does not take part in equality or hashing.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WatchfaceMeta
        return fileName == other.fileName &&
            watchfaceId == other.watchfaceId &&
            sizeBytes == other.sizeBytes
    }

    /**
     * Mixes the three fields that equals checks, with multiplier 31, so equal instances hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = fileName.hashCode()
        result = result * 31 + watchfaceId.hashCode()
        result = result * 31 + sizeBytes.hashCode()
        return result
    }
}
