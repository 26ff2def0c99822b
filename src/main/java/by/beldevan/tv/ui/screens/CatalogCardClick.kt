/*
 * Adapts an open-card callback into a no-argument click handler bound to one catalog card.
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvCatalogCard

internal class CatalogCardClick(
    private val onOpenCard: (TvCatalogCard) -> Unit,
    private val card: TvCatalogCard,
) : Function0<Unit> {
    override operator fun invoke() {
        onOpenCard(card)
    }
}
