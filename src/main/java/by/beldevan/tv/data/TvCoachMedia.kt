package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/** A coach's media: type "video" or "image", url absolute or relative to the host. */
@Serializable
data class TvCoachMedia(
    val type: String,
    val url: String,
)
