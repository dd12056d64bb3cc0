/*
 * Decodes reliable channel packet types from a code's low four bits.
 */
package online.dm27.epeius.data.ble

/** Reliable channel packet types. */
enum class PktType(val code: Int) {
    NAK(0), ACK(1), SESSION_CONFIG(2), DATA(3);
    /**
     * For example, 0x21 gives ACK, and low nibbles 4 to 15 give DATA.
     */
    companion object { fun fromCode(code: Int) = values().firstOrNull { it.code == (code and 0xF) } ?: DATA }
}
