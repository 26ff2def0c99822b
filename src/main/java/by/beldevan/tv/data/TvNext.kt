/*
 * Serializable value type wrapping a single required name string.
 */
package by.beldevan.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TvNext(val name: String)
