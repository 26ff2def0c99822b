/*
 * Serializable record of one playable workout; kotlinx.serialization fills any field with a
 * default when the input omits it, so a missing minutes decodes as 15 and a missing items as an
 * empty list.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvPlayableWorkout(
    val kind: String,
    val id: String,
    val sessionId: String? = null,
    val title: String,
    val subtitle: String? = null,
    val minutes: Int = 15,
    val autoPlayDefault: Boolean = false,
    val canRecord: Boolean = false,
    val items: List<TvPlayableExercise> = emptyList(),
)
