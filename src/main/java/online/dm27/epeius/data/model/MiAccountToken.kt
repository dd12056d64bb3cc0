/*
 * Carries account session credentials; region defaults to "ru", and passToken and the other IDs
 * default to empty strings.
 */
package online.dm27.epeius.data.model

data class MiAccountToken(
    val ssecurity: String,
    val serviceToken: String,
    val cUserId: String,
    val region: String = "ru",
    val passToken: String = "",
    val userId: String = "",
    val deviceId: String = ""
)
