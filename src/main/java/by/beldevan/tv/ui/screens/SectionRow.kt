/*
 * Lays out a home-list section as a bold 24 sp title in the theme's ink colour, stacked above
 * caller-supplied content with 12 dp between them.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.ui.theme.TvColors

/** A titled row of the home list. */
@Composable
internal fun SectionRow(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = TvColors.Ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // Whatever content() emits is placed below the title in the same spaced column.
        content()
    }
}
