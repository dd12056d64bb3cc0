/*
 * Describes one watch face listing as a serializable record whose property names serve as its
 * serialized keys.
 */
package online.dm27.epeius.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding uses the defaults for absent keys but fails if id, watchface_id, title or author_name
 * is missing.
 */
@Serializable
data class ServerWatchfaceItem(
    val id: String,
    val watchface_id: String,
    val title: String,
    val description: String = "",
    val price: String = "0 ₽",
    val author_name: String,
    val categories: List<String> = emptyList(),
    val downloads_count: Int = 0,
    val file_size: Long = 0L,
    val has_aod: Boolean = false,
    val is_test: Boolean = false,
    val target_model: String = "rw5",
    val created_at: String = ""
)
