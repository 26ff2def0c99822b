/*
 * Serializable record of optional media links for one exercise: videos, thumbnail, animation with
 * poster, three pose images and nested coach media.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode input that omits any of
 * these keys.
 */
@Serializable
data class TvExerciseMedia(
    val videoUrl: String? = null,
    val videoUrlRu: String? = null,
    val thumbnailUrl: String? = null,
    val animationUrl: String? = null,
    val animationPosterUrl: String? = null,
    val poseStartUrl: String? = null,
    val poseMidUrl: String? = null,
    val poseEndUrl: String? = null,
    val media: TvCoachMedia? = null
)
