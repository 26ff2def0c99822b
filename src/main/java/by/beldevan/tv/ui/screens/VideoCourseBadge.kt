/*
 * Draws a TvPillBadge reading «Видеокурс»; callable only inside a RowScope.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import by.beldevan.tv.ui.theme.TvPillBadge

@Composable
fun RowScope.VideoCourseBadge() {
    TvPillBadge(text = "Видеокурс")
}
