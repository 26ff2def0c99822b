/*
 * Starts a workout for the loaded lesson through the API and passes it to onStartWorkout; failures
 * other than cancellation become an error message.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.MutableState

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvVideoLessonDetail
import kotlinx.coroutines.CancellationException

internal suspend fun runLessonWorkout(
    api: TvApi,
    token: String,
    courseId: String,
    onStartWorkout: (TvPlayableWorkout) -> Unit,
    lesson: MutableState<TvVideoLessonDetail?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // With no lesson loaded, this throws IllegalStateException, which is reported below as an
        // error.
        val detail = checkNotNull(lesson.value)
        onStartWorkout(api.startLessonWorkout(token, courseId, detail.id))
    } catch (exception: CancellationException) {
        // A cancelled caller stops here instead of showing the cancellation as an error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "Не удалось запустить тренировку урока"
    } finally {
        // Runs on every outcome, cancellation included, so busy is always cleared.
        busy.value = false
    }
}
