/*
 * Shows a muted 15 sp hint, in Russian, saying the phone works as before: start a workout there
 * and tap «Показать на ТВ», and the TV screen switches by itself.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.ui.theme.TvColors

/**
 * The LazyItemScope receiver means it can be called only as an item inside a lazy list.
 */
@Composable
fun LazyItemScope.BrowseScreenHint() {
    Text(
        modifier = Modifier.padding(bottom = 12.dp),
        text = "📱 Телефон работает как раньше: начните тренировку на телефоне и нажмите «Показать на ТВ» — экран переключится автоматически.",
        color = TvColors.Muted,
        fontSize = 15.sp,
    )
}
