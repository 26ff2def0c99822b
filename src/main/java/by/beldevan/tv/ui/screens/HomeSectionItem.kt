/*
 * Renders the home screen's workouts section as a titled SectionRow holding a horizontal lazy row
 * of at most 16 workout cards, each reporting its card to onOpenCard on click.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard
import by.beldevan.tv.data.TvHomeData

@Composable
internal fun LazyItemScope.HomeSectionItem(
    data: TvHomeData,
    api: TvApi,
    onOpenCard: (TvCatalogCard) -> Unit,
) {
    // Only a role exactly equal to "COACH" gets the library title; any other role, including null,
    // gets the plain one.
    SectionRow(
        title = if (data.role == "COACH") {
            "Библиотека и мои тренировки"
        } else {
            "Мои тренировки"
        },
    ) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Keys join kind and id, so kind "a" with id "7" gives "a:7", and equal ids of
            // different kinds stay distinct.
            items(
                items = data.myWorkouts.take(16),
                key = { "${it.kind}:${it.id}" },
                contentType = { null },
            ) { item ->
                WorkoutCardItem(
                    card = item,
                    api = api,
                    onClick = { onOpenCard(item) },
                )
            }
        }
    }
}
