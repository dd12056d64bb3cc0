/*
 * Holds the identity, family, Bluetooth name prefixes, screen resolution and shape of one watch
 * model.
 */
package online.dm27.epeius.data.model

data class SupportedWatch(
    val id: String,
    val name: String,
    val family: WatchFamily,
    val modelCode: String,
    val bluetoothNamePrefixes: List<String> = emptyList(),
    val resolution: String = "",
    val shape: String = "rectangle"
)
