/*
 * Stream token reply; name, owner and allowBrowse fall back to their defaults when the decoded
 * payload omits them.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class StreamTokenResponse(
    val token: String,
    val serverNow: Long,
    val name: String = "Телевизор",
    val owner: String? = null,
    val allowBrowse: Boolean = true,
)
