/*
 * Draws a fixed 300×230 dp focusable card for a video course that calls onClick when activated.
 * The top 110 dp band is white and shows the cover only when the API resolves its URL. Below it,
 * padded text shows a course badge, a one-line title and a muted one-line summary of coach and
 * lesson progress.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoCourseCard
import by.beldevan.tv.ui.components.TvImage
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvFocusableBox

/** A video-course card: cover, badge, title, coach and lessons done. */
@Composable
internal fun VideoCourseCardItem(card: TvVideoCourseCard, api: TvApi, onClick: () -> Unit) {
    TvFocusableBox(onClick, Modifier.width(300.dp).height(230.dp)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(110.dp).background(Color.White)) {
                // When resolveUrl gives null, no image is drawn and the white band stays empty, so
                // a card without a cover keeps its size.
                api.resolveUrl(card.coverUrl)?.let { TvImage(it, card.title, Modifier.fillMaxSize(), scale = ContentScale.Crop) }
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row { VideoCourseBadge() }
                // The title is cut to one line with an ellipsis so the fixed-height card does not
                // overflow.
                Text(card.title, color = TvColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // listOfNotNull drops a null coach. With no coach, done 0 and lessons 4, the line
                // reads "0/4 уроков". With a coach it reads "<coach> · 0/4 уроков".
                Text(
                    listOfNotNull(card.coach, "${card.done}/${card.lessons} уроков").joinToString(" · "),
                    color = TvColors.Muted, fontSize = 14.sp, maxLines = 1,
                )
            }
        }
    }
}
