/*
 * Draws one catalog grid cell by casting the item at the index to a TvCatalogCard and showing it
 * as a WorkoutCardItem. Any other item type fails the cast with a ClassCastException.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard

internal class CatalogItemContent(
    private val items: List<Any?>,
    private val api: TvApi,
    private val onOpenCard: (TvCatalogCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index] as TvCatalogCard
        // Keying remember on the callback and the card reuses one click object across
        // recompositions until either of them changes.
        WorkoutCardItem(
            card = card,
            api = api,
            onClick = remember(onOpenCard, card) { CatalogCardClick(onOpenCard, card) },
        )
    }
}
