/*
 * Serializable ban record. Every field has a default, so a payload missing any field still
 * decodes.
 */
package online.dm27.epeius.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BanInfoData(
    val reason: String = "Нарушение правил",
    val banned_until: String = "PERMANENT",
    val ban_id: Long = 0
)
