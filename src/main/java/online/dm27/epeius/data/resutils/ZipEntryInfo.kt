/*
 * Holds a zip entry's name and its size in bytes.
 */
package online.dm27.epeius.data.resutils

data class ZipEntryInfo(
    val name: String,
    val sizeBytes: Long
)
