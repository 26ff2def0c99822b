/*
 * Renders the hero banner at the top of the home tab: a gradient row with a text column and action
 * buttons on the left and an optional thumbnail on the right. The class receives all its inputs
 * through its constructor and is called like a function from inside a lazy list item. Every text,
 * the focus target and the image fall back to a generic "ready to train" variant when no hero card
 * is given, so the banner still has a focusable button.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard
import by.beldevan.tv.data.TvHomeData
import by.beldevan.tv.ui.components.TvImage
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvColors

internal class HomeTabHeroItem(
    private val api: TvApi,
    private val hero: TvCatalogCard?,
    private val data: TvHomeData,
    private val heroFocus: FocusRequester,
    private val onOpenCard: (TvCatalogCard) -> Unit,
    private val onGoQuick: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF202A1E), Color(0xFF151A14))))
                .padding(horizontal = 30.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight makes the text column take whatever width the thumbnail leaves, or the
            // whole row when no image is shown.
            Column(modifier = Modifier.weight(1f).padding(end = 24.dp)) {
                // The label has two parts: the card badge or a default, then a suffix chosen by
                // whether data.role equals "COACH". The whole label is uppercased, so the badge's
                // own casing is lost.
                val label = "${hero?.badge ?: "ГОТОВО К СТАРТУ"} · ${if (data.role == "COACH") "РЕЖИМ ТРЕНЕРА" else "1KROK TV"}".uppercase()
                Text(label, color = TvColors.Lime, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    hero?.title ?: "Время для тренировки",
                    color = TvColors.Ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 40.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = hero?.let {
                        // listOfNotNull drops a null subtitle, null minutes and an empty muscle
                        // list, while the exercise count is always kept. For example, subtitle
                        // null, minutes 20, exercisesCount 8 and muscles [a, b] gives "~20 мин · 8
                        // упр. · a · b".
                        listOfNotNull(
                            it.subtitle,
                            it.minutes?.let { m -> "~$m мин" },
                            "${it.exercisesCount} упр.",
                            it.muscles.takeIf { m -> m.isNotEmpty() }?.joinToString(" · ")
                        ).joinToString(" · ")
                    } ?: "Выберите тренировку пультом или запустите с телефона кнопкой «Показать на ТВ»",
                    color = TvColors.Muted,
                    fontSize = 17.sp,
                    maxLines = 2
                )
                Spacer(Modifier.height(20.dp))
                // heroFocus goes on the start button when a hero exists and on the quick button
                // otherwise. Only one node holds the requester, and any requestFocus call always
                // lands on a visible button.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    hero?.let {
                        TvButton("▶ Начать тренировку", { onOpenCard(it) }, modifier = Modifier.focusRequester(heroFocus), primary = true)
                    }
                    // The primary style moves to the quick button only when there is no hero card
                    // to start.
                    TvButton("⚡ Быстрая за 15 мин", onGoQuick, modifier = if (hero == null) Modifier.focusRequester(heroFocus) else Modifier, primary = hero == null)
                }
            }
            // When resolveUrl returns null, the image box is left out entirely.
            val img = api.resolveUrl(hero?.thumbnailUrl)
            if (img != null) {
                // Thumbnails whose path starts with "/art/programs/" are cropped to fill the box;
                // all others are fitted inside its white background.
                val logoOnly = hero?.thumbnailUrl?.startsWith("/art/programs/") == true
                Box(
                    modifier = Modifier
                        .width(230.dp)
                        .height(155.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                ) {
                    TvImage(img, hero?.title, modifier = Modifier.fillMaxSize(), scale = if (logoOnly) ContentScale.Crop else ContentScale.Fit)
                }
            }
        }
    }
}
