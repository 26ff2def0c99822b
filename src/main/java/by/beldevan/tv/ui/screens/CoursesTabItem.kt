/*
 * Renders one grid cell as a video course card; clicking it passes that card's id to onOpenCourse.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoCourseCard

@Composable
internal fun LazyGridItemScope.CoursesTabItem(
    index: Int,
    items: List<TvVideoCourseCard>,
    api: TvApi,
    onOpenCourse: (String) -> Unit,
) {
    // index must lie within items, since the list access is not bounds-checked here.
    val item = items[index]
    VideoCourseCardItem(
        card = item,
        api = api,
        onClick = { onOpenCourse(item.id) },
    )
}
