/*
 * Describes a paired device by name, model, MAC and encryptKey, with status defaulting to 1.
 */
package online.dm27.epeius.data.model

data class PairedDevice(
    val name: String,
    val model: String,
    val mac: String,
    val encryptKey: String,
    val sid: String = "",
    val status: Int = 1
)
