package by.beldevan.tv.ui.screens

import androidx.compose.runtime.MutableState
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoLessonDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads a lesson into [lesson]; one request at a time, a failure's message goes to [error]. */
internal fun openLesson(
    coroutineScope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: TvApi,
    token: String,
    courseId: String,
    lesson: MutableState<TvVideoLessonDetail?>,
    lessonId: String,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    coroutineScope.launch {
        try {
            lesson.value = api.videoLesson(token, courseId, lessonId)
        } catch (e: Exception) {
            error.value = e.message ?: "Урок пока закрыт"
        } finally {
            busy.value = false
        }
    }
}
