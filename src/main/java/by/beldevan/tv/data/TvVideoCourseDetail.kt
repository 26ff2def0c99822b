/*
 * Holds one video course's details, including its modules, lesson counts and an optional lesson to
 * resume.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * When a field is missing from the input, decoding uses its default: null, 0 or an empty module
 * list.
 */
@Serializable
data class TvVideoCourseDetail(
    val id: String,
    val title: String,
    val description: String? = null,
    val coverUrl: String? = null,
    val coach: String? = null,
    val lessons: Int = 0,
    val done: Int = 0,
    val continueLessonId: String? = null,
    val modules: List<TvVideoModule> = emptyList(),
)
