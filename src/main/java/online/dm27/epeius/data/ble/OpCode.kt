/*
 * Maps outer frame codes to op codes; any unknown code becomes PLAIN.
 */
package online.dm27.epeius.data.ble

/** Outer frame op codes. */
enum class OpCode(val code: Int) {
    PLAIN(1), ENCRYPTED(2);
    companion object { fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: PLAIN }
}
