/*
 * Draws one quick-tab list row as a Compose item lambda, showing position, exercise name and a
 * sets summary on a rounded elevated surface.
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

internal class QuickTabItemContent(
    private val items: List<IndexedValue<TvPlayableExercise>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The number shown comes from the IndexedValue's stored index, not from i, so it follows
        // the exercise's original position; i must be within items or the lookup throws.
        val (index, exercise) = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(TvColors.SurfaceElevated)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${index + 1}",
                color = TvColors.Lime,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.width(26.dp),
            )
            // weight(1f) gives the name only the width left after the 26 dp number and the
            // summary, so a long name is cut with an ellipsis instead of pushing the summary
            // aside.
            Text(
                text = exercise.name,
                color = TvColors.Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Only the first plan entry is summarised; an empty label shows as a dash, so 3 sets
            // with no label read "3 × —".
            Text(
                text = "${exercise.sets} × ${formatSetLabel(exercise.plan.firstOrNull()).ifEmpty { "—" }}",
                color = TvColors.Muted,
                fontSize = 15.sp,
            )
        }
    }
}
