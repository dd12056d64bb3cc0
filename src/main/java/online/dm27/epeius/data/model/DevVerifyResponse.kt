/*
 * Developer check result with flag, username and role, all required.
 */
package online.dm27.epeius.data.model

data class DevVerifyResponse(
    val isDeveloper: Boolean,
    val username: String,
    val role: String
)
