/*
 * Holds one promotional banner's display text, styling, action settings, active flag and sort
 * position, as a serializable data record.
 */
package online.dm27.epeius.data.model

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; title and subtitle have no defaults, so decoding input
 * without them fails.
 */
@Serializable
data class PromoBannerItem(
    val id: Long = 0L,
    val title: String,
    val subtitle: String,
    val badge: String = "Топ",
    val emoji: String = "",
    val color_scheme: String = "blue",
    val action_type: String = "none",
    val action_target: String = "",
    val action_text: String = "Открыть",
    val is_active: Int = 1,
    val sort_order: Int = 0
)
