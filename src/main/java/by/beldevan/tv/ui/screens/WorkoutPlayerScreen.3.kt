package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvLoggedSetPayload
import by.beldevan.tv.data.TvPlayableExercise
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvSet
import by.beldevan.tv.ui.theme.TvColors
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.round

private fun completeCurrentSet(
    setIndex: Int,
    exercise: TvPlayableExercise,
    tvSets: List<TvSet>,
    workout: TvPlayableWorkout,
    engine: TvSoundEngine,
    doneFlags: MutableState<List<List<Boolean>>>,
    currentExercise: MutableIntState,
    payloads: LinkedHashMap<String, TvLoggedSetPayload>,
    sessionId: String,
    scope: CoroutineScope,
    api: TvApi,
    paused: MutableState<Boolean>,
    restOpen: MutableState<Boolean>,
    showDone: MutableState<Boolean>,
    stage: MutableState<PlayStage>,
    showExit: MutableState<Boolean>,
    showSummary: MutableState<Boolean>,
    labels: MutableState<List<String>>,
    restSec: MutableIntState,
    restTotal: MutableIntState,
) {
    // A setIndex of -1 means the last set. With zero sets it falls back to index 0, so the logged
    // set number (idx + 1) is never below 1.
    val idx = if (setIndex == -1) (exercise.sets - 1).coerceAtLeast(0) else setIndex
    // If the plan has no entry for this index, the exercise's default reps, weight and time are
    // logged instead.
    val setData = (tvSets.getOrNull(idx) ?: TvSet(exercise.reps, exercise.weight, exercise.timeSec))

    val newSets = doneFlags.value.mapIndexed { ei, sets ->
        if (ei == currentExercise.intValue) {
            // Only the set at idx is marked done. An idx past the list's end changes no flag, so
            // the exercise can stay unfinished.
            sets.mapIndexed { si, done -> if (si == idx) true else done }
        } else sets
    }
    doneFlags.value = newSets

    // Отправляем выполненный подход
    sendSetAsync(payloads, sessionId, workout, scope, api, TvLoggedSetPayload(
        exercise.itemId,
        idx + 1,
        setData.reps,
        setData.weight,
        setData.timeSec,
    ))

    // Проверяем — упражнение завершено?
    val exerciseDone = newSets[currentExercise.intValue].all { it }
    val hasNext = currentExercise.intValue + 1 < workout.items.size
    if (exerciseDone && !hasNext) {
        finishWorkout(engine, sessionId, workout, payloads, scope, paused, restOpen, showDone, stage, showExit, api, showSummary, labels)
    } else {
        if (exerciseDone && hasNext) {
            // The index moves on before rest starts, so the rest leads into the next exercise.
            currentExercise.intValue = currentExercise.intValue + 1
        }
        // Rest lasts at least 5 seconds. For example, restSec 0 gives 5.
        val rst = max(5, exercise.restSec)
        restSec.intValue = rst; restTotal.intValue = rst
        stage.value = PlayStage.REST
        engine.beep(660, 180)
    }
}

private fun adjustPlan(
    current: List<List<TvSet>>,
    exIdx: Int,
    fromSet: Int,
    metric: String,
    delta: Double,
    update: (List<List<TvSet>>) -> Unit,
) {
    val next = current.mapIndexed { ei, sets ->
        if (ei != exIdx) return@mapIndexed sets
        // Only sets from fromSet onward change. A missing weight counts as 0, and the sum is
        // rounded to one decimal, so 0.1 + 0.2 gives 0.3. Missing reps count as 10, and delta is
        // cut to an integer, so 1.9 adds 1. Reps never drop below 1.
        sets.mapIndexed { si, set ->
            if (si < fromSet) set
            else when (metric) {
                // Вес округляется до 0.1
                "weight" -> set.copy(weight = max(0.0, round(((set.weight ?: 0.0) + delta) * 10.0) / 10.0))
                else -> set.copy(reps = max(1, (set.reps ?: 10) + delta.toInt()))
            }
        }
    }
    update(next)
}

// Обработка кнопки «Назад»
private fun handleBack(
    stage: PlayStage,
    restOpen: Boolean,
    paused: Boolean,
    onFinish: (Boolean) -> Unit,
    onSetRest: (Boolean) -> Unit,
    onSetPaused: (Boolean) -> Unit,
) {
    // The checks run in a fixed order. DONE finishes, an open rest closes, a pause resumes, and
    // anything else opens rest.
    if (stage == PlayStage.DONE) {
        onFinish(true)
    } else if (restOpen) {
        onSetRest(false)
    } else if (paused) {
        onSetPaused(false)
    } else {
        onSetRest(true)
    }
}

@Composable
private fun StatTile(value: String, label: String) {
    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.surface)
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = TvColors.ink, fontSize = 54.sp, fontWeight = FontWeight.Black)
        Text(label, color = TvColors.muted, fontSize = 18.sp)
    }
}
