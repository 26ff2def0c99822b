/*
 * A serializable payload holding a browse flag, a role, an optional owner and three card lists.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an empty JSON object decodes to a browsable GUEST with no owner
 * and empty lists.
 */
@Serializable
data class TvHomeData(
    val allowBrowse: Boolean = true,
    val role: String = "GUEST",
    val owner: String? = null,
    val myWorkouts: List<TvCatalogCard> = emptyList(),
    val catalog: List<TvCatalogCard> = emptyList(),
    val videoCourses: List<TvVideoCourseCard> = emptyList(),
)
