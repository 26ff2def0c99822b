/*
 * Draws one choice chip for each browse tab in a row, with 10 dp between chips. Labels and
 * selection are read from shared mutable states, so a new selected tab or new home data redraws
 * the row. Clicking a chip writes its tab back into tabState.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import by.beldevan.tv.data.TvHomeData
import by.beldevan.tv.ui.theme.TvChoiceChip

internal class TopBarTabsContent(
    private val tabs: List<BrowseTab>,
    private val tabState: MutableState<BrowseTab>,
    private val dataState: MutableState<TvHomeData?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            tabs.forEach { tab ->
                // The courses tab shows how many courses are loaded.
                val tabLabel = if (tab == BrowseTab.COURSES && !dataState.value?.videoCourses.isNullOrEmpty()) {
                    "${tab.label} (${dataState.value!!.videoCourses.size})"
                } else {
                    // Null home data or an empty course list falls through to the bare label.
                    tab.label
                }
                // For example, with 12 courses loaded, the courses chip shows its label followed
                // by "(12)".
                TvChoiceChip(
                    text = tabLabel,
                    selected = (tabState.value == tab),
                    onClick = { tabState.value = tab },
                )
            }
        }
    }
}
