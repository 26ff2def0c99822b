/*
 * Shows one course module as its title above a horizontally scrolling lazy row. The caller builds
 * the lesson cards through the lessons lambda, which is handed unchanged to the row as its
 * content, so this composable fixes only layout and text style.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.data.TvVideoModule
import by.beldevan.tv.ui.theme.TvColors

/** Модуль курса: заголовок и горизонтальный ряд уроков. */
@Composable
internal fun VideoCourseModuleItem(
    module: TvVideoModule,
    lessons: LazyListScope.() -> Unit,
) {
    Column {
        Text(
            text = module.title,
            modifier = Modifier.padding(bottom = 12.dp),
            color = TvColors.Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Lessons sit 16 dp apart, and an empty lambda leaves just the title.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = lessons,
        )
    }
}
