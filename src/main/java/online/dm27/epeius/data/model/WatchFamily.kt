/*
 * Groups watch models into four families, each with a display title.
 */
package online.dm27.epeius.data.model

enum class WatchFamily(val title: String) {
    REDMI_WATCH("Redmi Watch"),
    XIAOMI_WATCH_S("Xiaomi Watch S"),
    SMART_BAND_PRO("Smart Band Pro"),
    SMART_BAND("Smart Band"),
}
