/*
 * Poll reply with a required status; token and owner become null when missing.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PollResponse(
    val status: String,
    val token: String? = null,
    val owner: String? = null,
)
