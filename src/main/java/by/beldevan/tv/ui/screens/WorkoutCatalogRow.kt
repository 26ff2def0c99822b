/*
 * Draws a horizontal LazyRow of workout catalog cards, 18 dp apart, from a parameterless
 * composable object. A tap passes the whole TvCatalogCard to onOpenCard, not just its id.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard
import by.beldevan.tv.data.TvHomeData

internal class WorkoutCatalogRow(
    private val data: TvHomeData,
    private val api: TvApi,
    private val onOpenCard: (TvCatalogCard) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Cards are keyed by id, so the capped list must not repeat an id.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Only the first 12 catalog cards are shown on the home tab.
            items(data.catalog.take(12), key = { it.id }) { card ->
                WorkoutCardItem(card, api, { onOpenCard(card) })
            }
        }
    }
}
