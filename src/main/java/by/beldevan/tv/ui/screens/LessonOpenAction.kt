/*
 * A click-style callback that passes its captured scope, busy, error and lesson states, API, token
 * and course id to openLesson, with the summary's id as the lesson to load. The lock flag is fixed
 * when the object is built.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.MutableState

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoLessonDetail
import by.beldevan.tv.data.TvVideoLessonSummary

import kotlinx.coroutines.CoroutineScope

// Opens the given lesson unless it is locked.
internal class LessonOpenAction(private val locked: Boolean, private val summary: TvVideoLessonSummary, private val coroutineScope: CoroutineScope, private val busyState: MutableState<Boolean>, private val errorState: MutableState<String?>, private val api: TvApi, private val token: String, private val courseId: String, private val lessonState: MutableState<TvVideoLessonDetail?>) : Function0<Unit> {
  override fun invoke() {
    // When locked, nothing runs and the busy, error and lesson states stay unchanged.
    if (!locked) openLesson(coroutineScope = coroutineScope, busy = busyState, error = errorState, api = api, token = token, courseId = courseId, lesson = lessonState, lessonId = summary.id)
  }
}
