/*
 * Defines a kotlinx-serializable record for one exercise entry, with position counters, a set plan
 * and done flags.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

/**
 * Only exerciseId and name lack defaults; counters default to 1, lists to empty, itemId and notes
 * to null.
 */
@Serializable
data class TvItem(
    val exerciseId: String,
    val itemId: String? = null,
    val name: String,
    val exIndex: Int = 1,
    val exTotal: Int = 1,
    val setIndex: Int = 1,
    val setsTotal: Int = 1,
    val plan: List<TvSet> = emptyList(),
    val done: List<Boolean> = emptyList(),
    val notes: String? = null
)
