/*
 * Holds an id, a display label and a list of muscle names.
 */
package by.beldevan.tv.ui.screens

internal data class QuickZone(
    val id: String,
    val label: String,
    val muscles: List<String>,
)
