/*
 * Describes one catalog card as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Only id, kind and title are required; decoding fills any other missing property with its
 * default.
 */
@Serializable
data class TvCatalogCard(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String? = null,
    val minutes: Int? = null,
    val exercisesCount: Int = 0,
    val muscles: List<String> = emptyList(),
    val thumbnailUrl: String? = null,
    val level: String? = null,
    val badge: String? = null,
    val completedToday: Boolean = false,
    val description: String? = null,
)
