package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.pluralRu
import by.beldevan.tv.ui.theme.TvColors

@Composable
private fun CastProgressFooter(done: Int, total: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the track whatever width the spacer and label leave, so a longer label
        // shortens the bar.
        Box(
            Modifier
                .weight(1f)
                .height(10.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(TvColors.surfaceElevated)
        ) {
            // Share of completed sets, empty when there is nothing to do
            val fraction = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
            // Fills the given share of the track's width. For example, 3 of 8 gives 0.375, and
            // done above total stops at a full bar. It uses the same clip as the track so the
            // filled end is rounded too.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(10.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(TvColors.lime)
            )
        }
        Spacer(Modifier.width(18.dp))
        // The noun agrees with total, not done, because it follows the "из total" part. For
        // example, done 2 and total 5 takes the third form.
        Text(
            "$done из $total ${pluralRu(total, "подхода", "подходов", "подходов")}",
            color = TvColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun CastStatBox(value: String, label: String) {
    // The fixed width keeps every stat box the same size whatever the length of its value.
    Column(
        Modifier
            .width(190.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.surface)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value, color = TvColors.ink, fontSize = 52.sp, fontWeight = FontWeight.Black,
        )
        Text(label, color = TvColors.muted, fontSize = 18.sp)
    }
}
