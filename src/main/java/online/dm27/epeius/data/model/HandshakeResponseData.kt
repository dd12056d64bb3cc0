/*
 * Holds a handshake reply: status, ban and developer details, categories, counts, server time and
 * a link, with every field defaulted.
 */
package online.dm27.epeius.data.model

import kotlinx.serialization.Serializable

/**
 * Serialized keys match these snake_case property names, and any key missing on decode falls back
 * to its default.
 */
@Serializable
data class HandshakeResponseData(
    val status: String           = "OK",
    val is_banned: Boolean       = false,
    val ban_info: BanInfoData?   = null,
    val is_developer: Boolean    = false,
    val developer_name: String?  = null,
    val categories: List<ServerCategory> = emptyList(),
    val total_faces: Int         = 0,
    val server_time: Long        = 0L,
    val community_url: String    = "https://t.me/example_community"
)
