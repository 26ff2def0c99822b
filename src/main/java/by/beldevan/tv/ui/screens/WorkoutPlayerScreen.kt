/*
 * Plays one workout on a TV screen. It steps through the exercises one set at a time, marks sets
 * as done, can run an automatic work timer and a rest countdown with beeps, and ends on a recap
 * view. The composable keeps all session state in remembered Compose state holders. It hands those
 * holders to completeCurrentSet and finishWorkout, which change them from button clicks and from
 * the auto-timer effect. Each completed set is stored in a map keyed by item and set number, and
 * is sent to the API when the workout allows recording. The stage moves WORK → REST → WORK for
 * each set, and goes to DONE after the last exercise is complete or when the user chooses save in
 * the exit dialog.
 */
package by.beldevan.tv.ui.screens

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvLoggedSetPayload
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvSet
import by.beldevan.tv.data.formatClock
import by.beldevan.tv.data.formatLong
import by.beldevan.tv.data.formatSetLabel
import by.beldevan.tv.data.pluralRu
import by.beldevan.tv.ui.components.ExerciseMediaView
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvPillBadge
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvChoiceChip
import by.beldevan.tv.ui.theme.TvTopBar
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import by.beldevan.tv.data.TvPlayableExercise
import kotlin.math.max
import kotlin.math.round

// Work duration for auto mode: the set's own time, else 3 s per rep (15..90 s), else 40 s.
internal fun autoDurationFor(s: TvSet?): Int {
    val fixed = s?.timeSec
    // A zero or negative time falls through to the reps rule, so only a positive timeSec is used
    // as is.
    if (fixed != null && fixed > 0) return fixed
    val reps = s?.reps
    // Example: 8 reps give 24 s, 3 reps give 9 s which is raised to 15, and 40 reps give 120 s
    // which is capped at 90.
    if (reps != null && reps > 0) return (reps * 3).coerceIn(15, 90)
    return 40
}

/**
 * Runs the whole session. onExit gets true when leaving from the recap and false when the user
 * quits from the exit dialog. The link button on the recap appears only when token is null and
 * onLink is given.
 */
@Composable
fun WorkoutPlayerScreen(
    workout: TvPlayableWorkout,
    initialAutoMode: Boolean,
    token: String?,
    api: TvApi,
    sound: TvSoundEngine,
    onExit: (saved: Boolean) -> Unit,
    onLink: (() -> Unit)? = null,
) {
    // Coroutines started from this scope for logging sets and finishing are cancelled when this
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Several values are kept both as a holder and as a delegated var, because the helper
    // functions below take the holders and write to them directly.
    val exerciseIndexState = remember { mutableIntStateOf(0) }
    var exerciseIndex by exerciseIndexState
    // One row of done flags per exercise, copied from the workout so sets already done start out
    // marked. Each change replaces the whole list so Compose sees a new value.
    val doneMatrixState = remember { mutableStateOf(workout.items.map { it.done.toList() }) }
    val doneMatrix by doneMatrixState
    // Per-set targets that the chips can edit. completeCurrentSet reads the plan row from here, so
    // logged sets carry the adjusted reps and weight.
    val planMatrixState = remember { mutableStateOf(workout.items.map { it.plan.toList() }) }
    val planMatrix by planMatrixState
    var autoMode by remember { mutableStateOf(initialAutoMode) }
    val stageState = remember { mutableStateOf(PlayStage.WORK) }
    var stage by stageState
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    val confirmExitState = remember { mutableStateOf(false) }
    var confirmExit by confirmExitState
    // Wall-clock start, used only for the recap's minute count. Unlike elapsed, it keeps running
    // through pauses.
    val startedAt = remember { System.currentTimeMillis() }
    // Seconds shown in the top bar. They only grow while the clock effect below is active.
    var elapsed by remember { mutableIntStateOf(0) }
    // Both start at the first set's duration so the first frame already shows the right timer
    // before the reset effect runs.
    var workLeft by remember { mutableIntStateOf(autoDurationFor(workout.items.firstOrNull()?.plan?.firstOrNull())) }
    var workTotal by remember { mutableIntStateOf(autoDurationFor(workout.items.firstOrNull()?.plan?.firstOrNull())) }
    // Filled by completeCurrentSet when a set ends and rest begins.
    val restLeftState = remember { mutableIntStateOf(0) }
    var restLeft by restLeftState
    val restTotalState = remember { mutableIntStateOf(0) }
    var restTotal by restTotalState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val recordedState = remember { mutableStateOf(false) }
    val recorded by recordedState
    val newRecordsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val newRecords by newRecordsState
    // Insertion-ordered map of logged sets, keyed "itemId:setNumber". Completing the same set
    // again replaces its payload and keeps its place. It is plain memory, not Compose state, so
    // writes cause no recomposition.
    val loggedMap = remember { LinkedHashMap<String, TvLoggedSetPayload>() }
    // Guard that lets finishWorkout act only once per session.
    val finishedOnceState = remember { mutableStateOf(false) }

    val items = workout.items
    // With an empty workout or an index out of range, nothing is drawn, and no timers or back
    // handler are registered.
    val exercise = items.getOrNull(exerciseIndex) ?: return
    // A missing row falls back to all sets not done, sized by exercise.sets.
    val doneRow = doneMatrix.getOrElse(exerciseIndex) { List(exercise.sets) { false } }
    val plan = planMatrix.getOrElse(exerciseIndex) { exercise.plan }
    val nextUndone = doneRow.indexOfFirst { !it }
    // Points at the first undone set. When all sets are done it stays on the last one: with 3 sets
    // all done it is 2, and with zero sets it is 0.
    val setIndex = if (nextUndone == -1) (exercise.sets - 1).coerceAtLeast(0) else nextUndone
    val isAllSetsDone = nextUndone == -1
    // When the plan is shorter than the set count, the target comes from the exercise-level reps,
    // weight and time.
    val curSet = plan.getOrNull(setIndex) ?: TvSet(reps = exercise.reps, weight = exercise.weight, timeSec = exercise.timeSec)
    val nextExercise = items.getOrNull(exerciseIndex + 1)
    // The total counts flags in the done matrix, not exercise.sets. For example, rows of 3 and 4
    // flags give 7.
    val totalSets = doneMatrix.sumOf { it.size }
    val doneSetsCount = doneMatrix.sumOf { it.count { v -> v } }

    // Session clock; stops while paused, while the exit dialog is open and once finished.
    LaunchedEffect(stage, paused, confirmExit) {
        // The effect restarts whenever stage, paused or confirmExit changes. Returning here stops
        // the count, and a restart begins a fresh one-second wait, so a partly passed second is
        // dropped.
        if (stage == PlayStage.DONE || paused || confirmExit) return@LaunchedEffect
        while (true) {
            delay(1000)
            elapsed++
        }
    }

    // Reset the work countdown for the current set.
    LaunchedEffect(exerciseIndex, setIndex, autoMode, stage) {
        // Because stage is a key, going from REST back to WORK runs this again and loads the new
        // set's duration. During REST the values are left alone. Toggling autoMode also refills
        // the countdown to full.
        if (stage != PlayStage.WORK) return@LaunchedEffect
        // curSet is the one captured in this composition, which is the set that setIndex now
        // points at.
        val d = autoDurationFor(curSet)
        workLeft = d; workTotal = d
    }

    // Auto mode: count the work time down, beep on the last seconds and complete the set at zero.
    LaunchedEffect(autoMode, stage, paused, confirmExit, exerciseIndex, setIndex) {
        // paused and confirmExit are keys here but not in the reset effect. Pausing cancels this
        // loop while workLeft keeps its value, so resuming counts on from where it stopped.
        if (!autoMode || stage != PlayStage.WORK || paused || confirmExit) return@LaunchedEffect
        // If workLeft is already 0 when the effect starts, the loop is skipped and the set
        // completes at once.
        if (workLeft > 0) {
            while (true) {
                delay(1000)
                workLeft--
                if (workLeft in 1..3) sound.beep(660, 140)
                if (workLeft <= 0) break
            }
        }
        // The conditions are checked again right before completing, so the set is completed only
        // while still in an unpaused auto WORK stage.
        if (!autoMode || stage != PlayStage.WORK || paused || confirmExit) return@LaunchedEffect
        // It gets nextUndone, which is -1 when every set is done. completeCurrentSet then targets
        // the last set.
        completeCurrentSet(
            nextUndone, exercise, plan, workout, sound, doneMatrixState, exerciseIndexState, loggedMap, token, scope,
            api, finishedOnceState, confirmExitState, pausedState, stageState, savingState, recordedState,
            newRecordsState, restLeftState, restTotalState,
        )
    }

    // Rest countdown: short beeps on the last seconds, a long one at zero, then back to work.
    LaunchedEffect(stage, paused, confirmExit) {
        // restLeft is not a key, so "+30 сек" only raises the value this loop is counting and does
        // not restart it.
        if (stage != PlayStage.REST || paused || confirmExit) return@LaunchedEffect
        if (restLeft > 0) {
            while (true) {
                delay(1000)
                restLeft--
                if (restLeft in 1..3) sound.beep(660, 150)
                // The long higher beep sounds once, when the count reaches exactly 0.
                if (restLeft == 0) sound.beep(880, 420)
                if (restLeft <= 0) break
            }
        }
        // The stage is switched back only if rest is still active and unpaused, which lets the
        // work effects take over for the next set.
        if (stage == PlayStage.REST && !paused && !confirmExit) stage = PlayStage.WORK
    }

    // Back: leaves the recap screen, otherwise toggles the exit dialog.
    BackHandler {
        // On the recap, Back leaves with saved = true. Elsewhere it opens or closes the exit
        // dialog, and the dialog being open pauses the clocks through the effect keys.
        if (stage == PlayStage.DONE) {
            onExit(true)
        } else if (confirmExit) {
            confirmExit = false
        } else {
            confirmExit = true
        }
    }

    // Move focus to the primary button of the current view.
    val firstFocus = remember { FocusRequester() }
    // Runs when the stage, the dialog or the exercise changes. Toggling auto mode alone does not
    // move focus.
    LaunchedEffect(stage, confirmExit, exerciseIndex) {
        // The short delay lets the new view compose and attach firstFocus to its primary button
        // before focus is requested.
        delay(60)
        // requestFocus throws when the requester is not attached to any node, so the failure is
        // swallowed.
        runCatching { firstFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.Bg)
            // Remote media keys: play/pause, next and previous exercise.
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || stage == PlayStage.DONE) return@onPreviewKeyEvent false
                // Only key-down events are handled, and none on the recap. Returning true consumes
                // the key, and media next or previous are consumed even when there is no exercise
                // to move to.
                when (e.nativeKeyEvent.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        // Pause works this way in manual mode too. It stops the session clock even
                        // though manual mode shows no pause button.
                        paused = !paused; true
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        if (exerciseIndex + 1 < items.size) {
                            // Setting WORK also ends any rest that is running, so switching
                            // exercises by remote skips rest.
                            exerciseIndex += 1; stage = PlayStage.WORK
                        }
                        true
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        if (exerciseIndex > 0) {
                            exerciseIndex -= 1; stage = PlayStage.WORK
                        }
                        true
                    }
                    else -> false
                }
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            TvTopBar(
                leading = {
                    TvPillBadge(workout.title)
                },
                trailing = {
                    if (stage != PlayStage.DONE) {
                        Text(
                            "Упражнение ${exerciseIndex + 1} из ${items.size}",
                            color = TvColors.Muted,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "⏱ ${formatLong(elapsed)}",
                            color = TvColors.Ink,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                },
            )

        // The recap replaces the work view once finishWorkout has set DONE.
        if (stage == PlayStage.DONE) {
            // Recap: big check mark, stats and the button home.
            val durationMin = maxOf(1, ((System.currentTimeMillis() - startedAt) / 60000).toInt())
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(92.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(TvColors.Lime),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✓", color = TvColors.LimeDark, fontSize = 52.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(20.dp))
                Text("Готово! 🎉", color = TvColors.Ink, fontSize = 48.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                // The suffix shows the save status: saving takes precedence over recorded, and
                // after a failed or skipped save neither is shown.
                Text(
                    workout.title + when {
                        saving -> " · сохраняем…"
                        recorded -> " · записано в ваш прогресс ✓"
                        else -> ""
                    },
                    color = TvColors.Muted,
                    fontSize = 20.sp,
                )
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    StatTile(doneSetsCount.toString(), pluralRu(doneSetsCount, "подход", "подхода", "подходов"))
                    StatTile("$durationMin", pluralRu(durationMin, "минута", "минуты", "минут"))
                }
                // Only the first three new records returned by finishPlay are listed.
                if (newRecords.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        "🏆 Рекорды: " + newRecords.take(3).joinToString(" · "),
                        color = TvColors.Lime,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.height(28.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    TvButton(
                        "На главную",
                        onClick = { onExit(true) },
                        modifier = Modifier.focusRequester(firstFocus),
                        primary = true,
                    )
                    // The link offer appears only for a session without a token, where sets were
                    // never sent.
                    if (token == null && onLink != null) {
                        TvButton("Привязать ТВ и сохранить прогресс", onClick = onLink)
                    }
                }
            }
        } else {
            // The work view takes the remaining height of the column, leaving room for the overall
            // progress row.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                // Left: exercise media, with a badge while auto mode is on.
                Box(modifier = Modifier.weight(1.05f).fillMaxHeight()) {
                    // The fourth argument is true while paused or while the exit dialog is open.
                    ExerciseMediaView(
                        exercise.name,
                        exercise.media,
                        api,
                        paused || confirmExit,
                        Modifier.fillMaxSize(),
                    )
                    // The badge sits on top of the media in the top-end corner, only in auto mode.
                    if (autoMode) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(14.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(Color(0xD90F120E))
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text(
                                "⚡ Автотаймер",
                                color = TvColors.Lime,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
                // Right: exercise info, set progress and controls.
                Column(modifier = Modifier.weight(0.95f).fillMaxHeight()) {
                    Text(
                        exercise.name,
                        color = TvColors.Ink,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 40.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    exercise.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            notes,
                            color = TvColors.Muted,
                            fontSize = 17.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    // Auto mode shows the work countdown; manual mode shows the set number and plan.
                    if (autoMode) {
                        val setInfo = "Подход ${setIndex + 1} из ${exercise.sets}"
                        // The target text is left off when formatSetLabel returns an empty label.
                        val target = formatSetLabel(curSet).takeIf { it.isNotEmpty() }
                        val line = if (target != null) "$setInfo · $target" else setInfo
                        Text(
                            line,
                            color = TvColors.Muted,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The clock turns lime at 5 seconds or less.
                        Text(
                            formatClock(workLeft),
                            color = if (workLeft <= 5) TvColors.Lime else TvColors.Ink,
                            fontSize = 96.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 96.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(12.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(TvColors.SurfaceElevated),
                        ) {
                            // The bar shrinks as time runs out. For example, 30 of 40 seconds left
                            // gives a width of 0.75, and a zero total gives an empty bar.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(
                                        if (workTotal > 0) (workLeft.toFloat() / workTotal).coerceIn(0f, 1f) else 0f,
                                    )
                                    .height(12.dp)
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(TvColors.Lime),
                            )
                        }
                    } else {
                        // In manual mode, an exercise with every set done shows a check mark
                        // instead of a set number.
                        Text(
                            if (isAllSetsDone) "Упражнение сделано" else "Подход",
                            color = TvColors.Muted,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                if (isAllSetsDone) "✓" else "${setIndex + 1}",
                                color = TvColors.Ink,
                                fontSize = 76.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = 76.sp,
                            )
                            if (!isAllSetsDone) {
                                Text(
                                    " / ${exercise.sets}",
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    color = TvColors.MutedDark,
                                    fontSize = 40.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }
                        if (!isAllSetsDone) {
                            Text(
                                formatSetLabel(curSet).ifEmpty { "По самочувствию" },
                                color = TvColors.Lime,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Black,
                            )
                            // Quick plan adjustments for rep/weight sets.
                            if (curSet.timeSec == null) {
                                // The chips are shown only for sets without a fixed time, since
                                // they change only reps or weight.
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    TvChoiceChip("−1 повт", false, {
                                        // The change applies to the current set and every later
                                        // set of this exercise. With setIndex 1, set 0 keeps its
                                        // value and sets 1 and up change.
                                        adjustPlan(planMatrix, exerciseIndex, setIndex, "reps", -1.0) { planMatrixState.value = it }
                                    })
                                    TvChoiceChip("+1 повт", false, {
                                        adjustPlan(planMatrix, exerciseIndex, setIndex, "reps", 1.0) { planMatrixState.value = it }
                                    })
                                    TvChoiceChip("−2,5 кг", false, {
                                        adjustPlan(planMatrix, exerciseIndex, setIndex, "weight", -2.5) { planMatrixState.value = it }
                                    })
                                    TvChoiceChip("+2,5 кг", false, {
                                        adjustPlan(planMatrix, exerciseIndex, setIndex, "weight", 2.5) { planMatrixState.value = it }
                                    })
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // Set markers: done, current, pending.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // At most 12 markers are drawn. Done sets are lime, the current set is
                        // ink, and the rest are dim.
                        doneRow.take(12).forEachIndexed { i, done ->
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(
                                        if (done) TvColors.Lime
                                        else if (i == setIndex) TvColors.Ink
                                        else TvColors.SurfaceElevated,
                                    ),
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (autoMode) {
                                // The pause button exists only in auto mode and takes initial
                                // focus there.
                                TvButton(
                                    if (paused) "▶ Продолжить" else "⏸ Пауза",
                                    onClick = { paused = !paused },
                                    modifier = Modifier.focusRequester(firstFocus),
                                    primary = true,
                                )
                                // Completes the set before the countdown ends, using the same path
                                // as the timer reaching zero.
                                TvButton("✓ Готово →", onClick = {
                                    completeCurrentSet(
                                        nextUndone, exercise, plan, workout, sound, doneMatrixState,
                                        exerciseIndexState, loggedMap, token, scope, api, finishedOnceState,
                                        confirmExitState, pausedState, stageState, savingState, recordedState,
                                        newRecordsState, restLeftState, restTotalState,
                                    )
                                })
                            } else {
                                TvButton(
                                    "✓ Подход сделан",
                                    onClick = {
                                        completeCurrentSet(
                                            nextUndone, exercise, plan, workout, sound, doneMatrixState,
                                            exerciseIndexState, loggedMap, token, scope, api, finishedOnceState,
                                            confirmExitState, pausedState, stageState, savingState, recordedState,
                                            newRecordsState, restLeftState, restTotalState,
                                        )
                                    },
                                    modifier = Modifier.focusRequester(firstFocus),
                                    primary = true,
                                )
                            }
                            // Switching modes reruns the reset effect, so the work countdown
                            // starts again from full.
                            TvButton(
                                if (autoMode) "Ручной" else "⚡ Авто",
                                onClick = { autoMode = !autoMode },
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (exerciseIndex > 0) {
                                // These buttons change only exerciseIndex. Unlike the media keys
                                // they do not touch the stage.
                                TvButton("← Пред.", onClick = { exerciseIndex -= 1 })
                            }
                            if (exerciseIndex + 1 < items.size) {
                                TvButton("След. →", onClick = { exerciseIndex += 1 })
                            }
                            // Opens the exit dialog. Its key in the timer effects stops the clock
                            // and the countdowns while it is open.
                            TvButton("Завершить", onClick = { confirmExit = true })
                        }
                    }

                    Spacer(Modifier.weight(1f))

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(TvColors.Surface)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                    ) {
                        Text(
                            if (nextExercise != null) "Дальше: ${nextExercise.name}" else "Последнее упражнение 💪",
                            color = TvColors.Ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // Overall progress across all sets.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Overall progress: for example, 6 of 20 sets done gives a fill of 0.3.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(TvColors.SurfaceElevated),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(
                                if (totalSets > 0) (doneSetsCount.toFloat() / totalSets).coerceIn(0f, 1f) else 0f,
                            )
                            .height(10.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(TvColors.Lime),
                    )
                }
                Spacer(Modifier.width(18.dp))
                Text(
                    "$doneSetsCount из $totalSets " + pluralRu(totalSets, "подхода", "подходов", "подходов"),
                    color = TvColors.Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        }

        // Rest overlay.
        if (stage == PlayStage.REST && !confirmExit) {
            // Drawn after the main column in the same Box, so it covers the work view. It is
            // hidden while the exit dialog is open.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TvColors.Bg)
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    "ОТДЫХ",
                    color = TvColors.Muted,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                )
                Text(
                    formatClock(restLeft),
                    color = if (restLeft <= 10) TvColors.Lime else TvColors.Ink,
                    fontSize = 170.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 172.sp,
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.58f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(TvColors.SurfaceElevated),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(
                                if (restTotal > 0) (restLeft.toFloat() / restTotal).coerceIn(0f, 1f) else 0f,
                            )
                            .height(14.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(TvColors.Lime),
                    )
                }
                Spacer(Modifier.height(22.dp))
                // After a set, completeCurrentSet has already moved to the next exercise if this
                // one is finished, so this usually names the next set to do. When every set is
                // done, it names the following exercise, or nothing after the last one.
                val upNext = if (!isAllSetsDone) {
                    val setInfo = "${exercise.name} · подход ${setIndex + 1} из ${exercise.sets}"
                    val target = formatSetLabel(curSet).takeIf { it.isNotEmpty() }
                    if (target != null) "$setInfo · $target" else setInfo
                } else {
                    nextExercise?.name ?: ""
                }
                if (upNext.isNotEmpty()) {
                    Text(
                        "Дальше: $upNext",
                        color = TvColors.Ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(28.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Skipping rest sets WORK directly. The rest effect is cancelled by the stage
                    // change, and the work effects start the next set.
                    TvButton(
                        "Пропустить отдых →",
                        onClick = { stage = PlayStage.WORK },
                        modifier = Modifier.focusRequester(firstFocus),
                        primary = true,
                    )
                    // Both values grow by 30, so the bar jumps toward full instead of exceeding
                    // it. For example, 10 of 60 becomes 40 of 90.
                    TvButton("+30 сек", onClick = {
                        restLeft += 30
                        restTotal += 30
                    })
                    TvButton(
                        if (paused) "▶ Продолжить" else "⏸ Пауза",
                        onClick = { paused = !paused },
                    )
                }
            }
        }

        // Exit confirmation dialog.
        if (confirmExit) {
            // Drawn last in the Box, so it sits over both the work view and the rest overlay.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xD9080A08)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.62f)
                        .clip(RoundedCornerShape(26.dp))
                        .background(TvColors.Surface)
                        .padding(32.dp),
                ) {
                    Text(
                        "Завершить тренировку?",
                        color = TvColors.Ink,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The note about history is added only when the workout can record and at
                    // least one set is done.
                    Text(
                        "Выполнено $doneSetsCount из $totalSets подходов." +
                            if (workout.canRecord && doneSetsCount > 0) " Результат запишется в вашу историю." else "",
                        color = TvColors.Muted,
                        fontSize = 19.sp,
                    )
                    Spacer(Modifier.height(26.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TvButton(
                            "Продолжить",
                            onClick = { confirmExit = false },
                            modifier = Modifier.focusRequester(firstFocus),
                            primary = true,
                        )
                        // Saving is offered only when at least one set is done. finishWorkout
                        // moves the screen to the recap.
                        if (doneSetsCount > 0) {
                            TvButton("Завершить и сохранить", onClick = {
                                finishWorkout(
                                    sound, token, workout, loggedMap, scope, finishedOnceState, confirmExitState,
                                    pausedState, stageState, savingState, api, recordedState, newRecordsState,
                                )
                            })
                        }
                        // Leaves without calling finishWorkout, so finishPlay is never posted.
                        // Sets already sent through logSet stay sent.
                        TvButton("Выйти", onClick = { onExit(false) }, danger = true)
                    }
                }
            }
        }
    }
}

/**
 * Every completed set is stored locally first. It is sent only when there is a token, the workout
 * can record and has a session id, and the kind is not one of the two excluded kinds. The send
 * runs in the background, and its errors are swallowed.
 */
private fun sendSetAsync(
    lastLoggedSets: LinkedHashMap<String, TvLoggedSetPayload>,
    token: String?,
    workout: TvPlayableWorkout,
    scope: CoroutineScope,
    api: TvApi,
    payload: TvLoggedSetPayload,
) {
    // For example, item 7 and set 2 give the key "7:2", so completing that set again overwrites
    // the earlier entry.
    lastLoggedSets["${payload.itemId}:${payload.setNumber}"] = payload
    if (token == null || !workout.canRecord || workout.sessionId == null) return
    if (workout.kind == "coach_workout" || workout.kind == "guest_quick") return
    scope.launch {
        runCatching { api.logSet(token, workout.kind, workout.sessionId, payload) }
    }
}

/**
 * Ends the session: it closes the dialog, clears pause, shows the recap and beeps. Then, under the
 * same conditions as sendSetAsync and only when at least one set was logged, it posts all logged
 * sets and fills the recap's saved flag and records.
 */
private fun finishWorkout(
    engine: TvSoundEngine,
    token: String?,
    workout: TvPlayableWorkout,
    lastLoggedSets: LinkedHashMap<String, TvLoggedSetPayload>,
    scope: CoroutineScope,
    finishedOnce: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    stage: MutableState<PlayStage>,
    saving: MutableState<Boolean>,
    api: TvApi,
    recorded: MutableState<Boolean>,
    newRecords: MutableState<List<String>>,
) {
    // A second call, for example a dialog save after the last set already finished, does nothing.
    if (finishedOnce.value) return
    finishedOnce.value = true
    confirmExit.value = false
    paused.value = false
    stage.value = PlayStage.DONE
    engine.beep(880, 420)
    // With nothing logged, or with no way to record, the recap shows without a save status.
    if (token == null || !workout.canRecord || workout.sessionId == null || lastLoggedSets.isEmpty()) return
    if (workout.kind == "coach_workout" || workout.kind == "guest_quick") return
    saving.value = true
    scope.launch {
        try {
            // The sets are posted in the order they were first logged, one per item and set
            // number.
            val response = api.finishPlay(token, workout.kind, workout.sessionId, lastLoggedSets.values.toList())
            recorded.value = response.recorded
            newRecords.value = response.newRecords
        } catch (_: Exception) {
            // Saving failures are ignored.
        } finally {
            // saving is cleared whether or not the request succeeds. On failure, recorded stays
            // false.
            saving.value = false
        }
    }
}

/**
 * Marks one set done, logs it, and then either finishes the workout or starts rest. A setIndex of
 * -1 means every set is done and targets the last set. The done flag is written in the row of
 * currentExercise, which the callers keep equal to the exercise passed in.
 */
internal fun completeCurrentSet(
    setIndex: Int,
    exercise: TvPlayableExercise,
    plan: List<TvSet>,
    workout: TvPlayableWorkout,
    engine: TvSoundEngine,
    doneFlags: MutableState<List<List<Boolean>>>,
    currentExercise: MutableIntState,
    payloads: LinkedHashMap<String, TvLoggedSetPayload>,
    token: String?,
    scope: CoroutineScope,
    api: TvApi,
    finishedOnce: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    stage: MutableState<PlayStage>,
    saving: MutableState<Boolean>,
    recorded: MutableState<Boolean>,
    newRecords: MutableState<List<String>>,
    restLeft: MutableIntState,
    restTotal: MutableIntState,
) {
    val idx = if (setIndex == -1) (exercise.sets - 1).coerceAtLeast(0) else setIndex
    // When the plan has no entry at idx, the logged values come from the exercise-level reps,
    // weight and time.
    val setData = plan.getOrNull(idx) ?: TvSet(exercise.reps, exercise.weight, exercise.timeSec)

    // New lists are built instead of changing the old ones, so assigning them is seen as a state
    // change.
    val newSets = doneFlags.value.mapIndexed { ei, sets ->
        if (ei == currentExercise.intValue) {
            sets.mapIndexed { si, done -> if (si == idx) true else done }
        } else sets
    }
    doneFlags.value = newSets

    // Отправляем выполненный подход
    sendSetAsync(payloads, token, workout, scope, api, TvLoggedSetPayload(
        exercise.itemId,
        idx + 1,
        setData.reps,
        setData.weight,
        setData.timeSec,
    ))

    // Проверяем — упражнение завершено?
    val exerciseDone = newSets[currentExercise.intValue].all { it }
    // Finishing depends only on the current exercise being complete and being the last one. Undone
    // sets in earlier exercises do not hold it back.
    val hasNext = currentExercise.intValue + 1 < workout.items.size
    if (exerciseDone && !hasNext) {
        finishWorkout(engine, token, workout, payloads, scope, finishedOnce, confirmExit, paused, stage, saving, api, recorded, newRecords)
    } else {
        if (exerciseDone && hasNext) {
            // A finished exercise that is not last moves on to the next one, and rest still
            // follows. An unfinished one stays put so the next undone set comes up.
            currentExercise.intValue = currentExercise.intValue + 1
        }
        // Rest uses the just-finished exercise's restSec with a floor of 5: restSec 0 gives 5, and
        // 90 gives 90.
        val rest = max(5, exercise.restSec)
        restLeft.intValue = rest; restTotal.intValue = rest
        stage.value = PlayStage.REST
        engine.beep(660, 180)
    }
}

/**
 * Returns a new plan matrix through update. Only exercise exIdx changes, from set fromSet to the
 * end. "weight" changes weight, and any other metric changes reps.
 */
internal fun adjustPlan(
    current: List<List<TvSet>>,
    exIdx: Int,
    fromSet: Int,
    metric: String,
    delta: Double,
    update: (List<List<TvSet>>) -> Unit,
) {
    val next = current.mapIndexed { ei, sets ->
        if (ei != exIdx) return@mapIndexed sets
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

/**
 * A fixed 200 dp tile with a large value above a small label, used in the recap stats row.
 */
@Composable
private fun StatTile(value: String, label: String) {
    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.Surface)
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = TvColors.Ink, fontSize = 54.sp, fontWeight = FontWeight.Black)
        Text(label, color = TvColors.Muted, fontSize = 18.sp)
    }
}
