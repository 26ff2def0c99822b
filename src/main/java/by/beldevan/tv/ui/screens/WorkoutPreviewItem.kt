/*
 * Renders one rounded row of a workout preview on an elevated surface, showing a position number,
 * the exercise name and a sets summary. It takes the whole indexed list plus a row index and reads
 * its own entry, so the number shown comes from the IndexedValue's index, not from where the row
 * sits.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.data.TvPlayableExercise
import by.beldevan.tv.data.formatSetLabel
import by.beldevan.tv.ui.theme.TvColors

import kotlin.collections.IndexedValue

@Composable
fun LazyItemScope.WorkoutPreviewItem(items: List<IndexedValue<TvPlayableExercise>>, index: Int) {
    // Throws if index is outside items.
    val (pos, ex) = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TvColors.SurfaceElevated)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pos is zero-based, so entry 0 prints as 1; the fixed 26 dp width keeps names aligned.
        Text(
            text = "${pos + 1}",
            modifier = Modifier.width(26.dp),
            color = TvColors.Lime,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
        // Weight 1 gives the name all width left between number and summary, cut with an ellipsis.
        Text(
            modifier = Modifier.weight(1f),
            text = ex.name,
            color = TvColors.Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The first plan entry, or null for an empty plan, is formatted; an empty label becomes a
        // dash, e.g. «3 × —».
        Text(
            text = "${ex.sets} × ${formatSetLabel(ex.plan.firstOrNull()).ifEmpty { "—" }}",
            color = TvColors.Muted,
            fontSize = 15.sp,
        )
    }
}
