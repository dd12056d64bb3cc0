/*
 * Developer identity and permission flags; defaults describe a non-developer "user" who cannot
 * moderate, ban or publish, while the other three flags are true.
 */
package online.dm27.epeius.data.model

data class DeveloperStatus(
    val isDeveloper: Boolean = false,
    val username: String = "",
    val role: String = "user",
    val devApiKey: String = "",
    val canModerate: Boolean = false,
    val canBan: Boolean = false,
    val canPublish: Boolean = false,
    val canViewLogs: Boolean = true,
    val canDumpKeys: Boolean = true,
    val canViewTelemetry: Boolean = true
)
