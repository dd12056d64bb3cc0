/*
 * Maps numeric channel codes to enum entries; fromCode returns the entry with that code, or PB
 * when none matches.
 */
package online.dm27.epeius.data.ble

enum class Channel(val code: Int) {
    PB(1),
    MASS(2),
    MASS_VOICE(3),
    FILE_SENSOR(4),
    FILE_FITNESS(5),
    OTA(6),
    NETWORK(7),
    LYRA(8),
    FILE_RESEARCH(9);

    companion object {
        fun fromCode(code: Int): Channel = values().find { it.code == code } ?: PB
    }
}
