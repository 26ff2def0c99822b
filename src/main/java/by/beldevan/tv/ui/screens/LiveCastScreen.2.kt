package by.beldevan.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.TvParticipant
import by.beldevan.tv.data.TvSet
import by.beldevan.tv.data.formatSetLabel
import by.beldevan.tv.ui.theme.TvColors

@Composable
private fun GroupPersonCard(
    participant: TvParticipant,
    totalSets: Int,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    // A last-set label appears only when reps or weight is known.
    val lastLabel = if (participant.lastWeight != null || participant.lastReps != null) {
        formatSetLabel(TvSet(participant.lastReps, participant.lastWeight, null))
    } else {
        null
    }
    val target = participant.target
    val targetLabel = target?.let { formatSetLabel(it) }
    // The target label wins even when all sets are done. Without a target, a finished participant
    // gets "✓", otherwise the last set, or "—" when nothing is recorded.
    val resultText = targetLabel ?: if (participant.setsDone >= totalSets) "✓" else (lastLabel ?: "—")
    val cardShape = RoundedCornerShape(20.dp)

    // The border draws over the padded area without taking layout space, so switching 1dp to 3dp
    // doesn't shift the content.
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(TvColors.surface)
            .border(
                border = BorderStroke(
                    width = if (highlighted) 3.dp else 1.dp,
                    color = if (highlighted) TvColors.lime else Color.Transparent,
                ),
                shape = cardShape,
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = participant.name,
            color = TvColors.ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Маленькие чёрточки подходов — ярко-зелёная сделана, тускло-серая ждёт.
            repeat(totalSets.coerceAtMost(10)) { i ->
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(if (i < participant.setsDone) TvColors.lime else TvColors.surfaceElevated),
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The counter is capped at totalSets: with 4 of 4 done it reads "Подход 4 из 4", not
            // 5. Only the presence of a target picks this line over the "Готово" one.
            Text(
                text = if (target != null) {
                    "Подход ${(participant.setsDone + 1).coerceAtMost(totalSets)} из $totalSets" +
                        (if (lastLabel != null) " · был $lastLabel" else "")
                } else {
                    "Готово · ${participant.setsDone} из $totalSets"
                },
                color = TvColors.muted,
                fontSize = 15.sp,
            )
            Text(
                text = resultText,
                color = TvColors.lime,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
