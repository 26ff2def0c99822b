package by.beldevan.tv.ui.screens

import androidx.compose.runtime.MutableState
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvLoggedSetPayload
import by.beldevan.tv.data.TvPlayableWorkout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun sendSetAsync(
    lastLoggedSets: LinkedHashMap<String, TvLoggedSetPayload>,
    token: String?,
    workout: TvPlayableWorkout,
    scope: CoroutineScope,
    api: TvApi,
    payload: TvLoggedSetPayload,
) {
    // Keyed by item and set number, so re-logging a set replaces the earlier payload. Stored
    // before the guards, so even unsent sets are kept here.
    lastLoggedSets["${payload.itemId}:${payload.setNumber}"] = payload
    if (token == null || !workout.canRecord || workout.sessionId == null) return
    if (workout.kind == "coach_workout" || workout.kind == "guest_quick") return
    scope.launch {
        // Failures are dropped; the set stays in lastLoggedSets and goes out again with
        // finishPlay.
        runCatching { api.logSet(token, workout.kind, workout.sessionId, payload) }
    }
}

private fun finishWorkout(
    engine: TvSoundEngine,
    token: String?,
    workout: TvPlayableWorkout,
    lastLoggedSets: LinkedHashMap<String, TvLoggedSetPayload>,
    scope: CoroutineScope,
    workoutFinished: MutableState<Boolean>,
    resting: MutableState<Boolean>,
    skipRecorded: MutableState<Boolean>,
    playStage: MutableState<PlayStage>,
    saving: MutableState<Boolean>,
    api: TvApi,
    saveRecorded: MutableState<Boolean>,
    newRecords: MutableState<List<String>>,
) {
    // Guard makes finishing run once, so a repeated call never beeps twice or uploads twice.
    if (workoutFinished.value) return
    workoutFinished.value = true
    resting.value = false
    skipRecorded.value = false
    playStage.value = PlayStage.DONE
    engine.beep(880, 420)
    // With no logged sets, nothing is uploaded, though the finish beep still plays.
    if (token == null || !workout.canRecord || workout.sessionId == null || lastLoggedSets.isEmpty()) return
    if (workout.kind == "coach_workout" || workout.kind == "guest_quick") return
    saving.value = true
    scope.launch {
        try {
            val response = api.finishPlay(token, workout.kind, workout.sessionId, lastLoggedSets.values.toList())
            saveRecorded.value = response.recorded
            newRecords.value = response.newRecords
        } catch (_: Exception) {
            // Saving failures are ignored.
        } finally {
            // Runs on failure too, so saving never stays true.
            saving.value = false
        }
    }
}
