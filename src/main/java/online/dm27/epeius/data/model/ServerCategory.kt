/*
 * Immutable server category record that kotlinx.serialization can encode and decode.
 */
package online.dm27.epeius.data.model

import kotlinx.serialization.Serializable

/**
 * Missing icon or sort_order fields decode to their defaults.
 */
@Serializable
data class ServerCategory(
    val id: Long,
    val name: String,
    val type: String,
    val icon: String = "",
    val sort_order: Int = 0
)
