/*
 * Shows the home screen's video-course row as a lazy-list item, since the class is itself a
 * composable function of LazyItemScope. Inside a SectionRow, a horizontal LazyRow places one card
 * per entry of data.videoCourses, 18 dp apart, and a card's click sends its id to onOpenCourse.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvHomeData

/**
 * Строка карточек видеокурсов.
 */
internal class VideoCoursesSection(
    private val data: TvHomeData,
    private val api: TvApi,
    private val onOpenCourse: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionRow("Видеокурсы") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Courses are keyed by id, so ids must be unique within videoCourses, because a
                // duplicate key makes LazyRow throw.
                items(data.videoCourses, key = { it.id }) { card ->
                    VideoCourseCardItem(
                        card,
                        api,
                        { onOpenCourse(card.id) },
                    )
                }
            }
        }
    }
}
