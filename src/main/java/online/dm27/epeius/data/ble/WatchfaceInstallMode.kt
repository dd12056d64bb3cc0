package online.dm27.epeius.data.ble

/**
 * Mode used to install a watchface.
 */
enum class WatchfaceInstallMode {
    AUTO,
    MWZ,
    RESOURCE_BIN,
}
