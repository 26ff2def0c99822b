package by.beldevan.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard
import by.beldevan.tv.data.TvHomeData

/**
 * Item body for the home list: one titled section row built from the home data, api and card-open
 * callback.
 */
internal class HomeSectionItemContent(
    private val data: TvHomeData,
    private val api: TvApi,
    private val onOpenCard: (TvCatalogCard) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionRow("Готовые программы Pacefield") { WorkoutCatalogRow(data, api, onOpenCard)() }
    }
}
