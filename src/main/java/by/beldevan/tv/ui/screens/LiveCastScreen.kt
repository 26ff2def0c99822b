/*
 * Renders one server snapshot of a workout on the TV in one of four layouts: a finished summary, a
 * group exercise, a single-person exercise or an idle waiting screen. Rest and pause overlays are
 * drawn on top of that layout. A local 250 ms ticker plus the snapshot's server offset drives the
 * countdowns. Effects keyed on snapshot fields play rest beeps, a gong and server voice clips, and
 * remember what they already played so nothing repeats. Exercise media is fetched through TvApi
 * and cached per exercise and item. GroupPersonCard, CastProgressFooter and CastStatBox are leaf
 * composables fed only with values taken from the snapshot.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import by.beldevan.tv.data.TvExerciseMedia
import by.beldevan.tv.data.TvStreamSnapshot
import by.beldevan.tv.data.formatClock
import by.beldevan.tv.data.formatLong
import by.beldevan.tv.data.formatSetLabel
import by.beldevan.tv.data.pluralRu
import by.beldevan.tv.data.tvNextLabel
import by.beldevan.tv.ui.components.ExerciseMediaView
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import by.beldevan.tv.data.TvParticipant
import by.beldevan.tv.data.TvSet

// LiveCastScreen lays out the live cast view: the top bar, the finished summary,
// the working exercise view and the rest and pause overlays.
@Composable
fun LiveCastScreen(snapshot: TvStreamSnapshot, token: String, api: TvApi, sound: TvSoundEngine) {
    // Клиентское «сейчас» для счётчиков: тикает локально каждые 250 мс.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Local-only flag, never sent to the server; it is toggled by the key handler below and
    // combined with state.paused when deciding whether media plays.
    var videoPaused by remember { mutableStateOf(false) }
    // The key Unit never changes, so this loop lives as long as the screen does; each write to
    // nowMs recomposes the screen, which keeps the rest countdown and the elapsed clock moving
    // between snapshots.
    LaunchedEffect(Unit) { while (true) { delay(250); nowMs = System.currentTimeMillis() } }
    // The screen holds focus itself, so the OK key reaches the key handler below.
    val focus = remember { FocusRequester() }
    // A focus request that throws, for example before the requester is attached, is swallowed so
    // the screen still composes.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val state = snapshot.state
    // Shifting the local clock by the snapshot's offset puts it on the same timeline as the server
    // timestamps restUntil and startedAt.
    val serverNow = nowMs + snapshot.serverOffsetMs
    // Gates the key handler, the top bar counters and both exercise layouts; because it requires a
    // non-null item, the later state.item!! reads hold inside those branches.
    val active = (state.mode == "solo" || state.mode == "group") && state.item != null
    // Rounds up to whole seconds: a deadline 2500 ms ahead gives (2500 + 999) / 1000 = 3, so "3"
    // stays until the last partial second ends; past deadlines clamp to 0, and no deadline gives
    // 0.
    val restLeft = state.restUntil?.let { ((it - serverNow + 999) / 1000).toInt().coerceAtLeast(0) } ?: 0
    // Needs a positive remainder, so the rest overlay disappears as soon as restLeft reaches 0.
    val resting = state.restUntil != null && restLeft > 0 && (state.mode == "solo" || state.mode == "group")

    // Звуки: бип каждую секунду последних 3 секунд отдыха, гонг в 00:00.
    var lastBeepKey by remember { mutableStateOf("") }
    // Relaunches whenever the deadline, the whole-second remainder or the resting flag changes,
    // which during a rest is about once per second.
    LaunchedEffect(state.restUntil, restLeft, resting) {
        val until = state.restUntil ?: return@LaunchedEffect
        // The deadline plus the remaining seconds, e.g. "100000:2"; lastBeepKey outlives
        // relaunches, so each second of each rest sounds at most once even if the effect restarts
        // with the same values.
        val key = "$until:$restLeft"
        if (lastBeepKey == key) return@LaunchedEffect
        when {
            // Short beep on each of the last three seconds.
            resting && restLeft in 1..3 -> { lastBeepKey = key; sound.beep(660, 160) }
            // The gong plays only if the deadline passed less than 1500 ms ago in server time:
            // until = serverNow - 1000 plays, serverNow - 2000 stays silent, so a snapshot
            // arriving with a long-expired rest makes no sound.
            !resting && restLeft == 0 && until > serverNow - 1500 -> { lastBeepKey = key; sound.beep(880, 480) }
        }
    }

    // Готовые голосовые фразы с сервера: играем один раз на каждое новое at.
    var lastVoiceAt by remember { mutableStateOf<Long?>(null) }
    // Runs again when a new voice timestamp arrives, the mode changes or the connection state
    // changes.
    LaunchedEffect(state.voice?.at, state.mode, snapshot.connected) {
        // The first run only records a baseline (0 when there is no voice) without playing, so a
        // phrase already present when the screen appears is not replayed; while the mode is idle
        // and the stream is disconnected no baseline is set and a later relaunch tries again.
        if (lastVoiceAt == null) {
            if (state.mode != "idle" || snapshot.connected) lastVoiceAt = state.voice?.at ?: 0L
            return@LaunchedEffect
        }
        val voice = state.voice ?: return@LaunchedEffect
        // Same timestamp as last played: nothing new to say.
        if (voice.at == lastVoiceAt) return@LaunchedEffect
        lastVoiceAt = voice.at
        // Each URL is passed through api.resolveUrl; null results are dropped, and nothing plays
        // if none remain.
        val urls = voice.urls.mapNotNull { api.resolveUrl(it) }
        if (urls.isNotEmpty()) sound.playVoice(urls)
    }

    // Медиа текущего упражнения: кэшируем по упражнению и пункту.
    val mediaCache = remember { HashMap<String, TvExerciseMedia?>() }
    val exerciseId = state.item?.exerciseId
    // Joins exercise and item ids, e.g. "e1:i2", so the same exercise in another plan item gets
    // its own entry.
    val cacheKey = "${exerciseId ?: ""}:${state.item?.itemId ?: ""}"
    // remember(cacheKey) resets exMedia to the cached value the moment the key changes, so the
    // previous exercise's media is not shown while the effect below runs.
    var exMedia by remember(cacheKey) { mutableStateOf(mediaCache[cacheKey]) }
    // Also relaunches on a new token, but a cache hit returns without refetching; the `in` check
    // counts a stored null as a hit.
    LaunchedEffect(cacheKey, token) {
        if (exerciseId == null) { exMedia = null; return@LaunchedEffect }
        if (cacheKey in mediaCache) { exMedia = mediaCache[cacheKey]; return@LaunchedEffect }
        // runCatching turns any failure of the request into null media instead of crashing the
        // composition; a cancellation (the key changed) is passed on and caches nothing.
        val media = runCatching { api.exerciseMedia(token, exerciseId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Stored even when null, which is what stops repeated requests for media that is missing.
        mediaCache[cacheKey] = media
        exMedia = media
    }

    // Whole seconds since the server start time, rounded down and never negative; 0 when there is
    // no start time.
    val elapsed = state.startedAt?.let { ((serverNow - it) / 1000).toInt().coerceAtLeast(0) } ?: 0
    // Uses the local clock without the server offset; the formatter is rebuilt on every
    // recomposition, so every 250 ms tick.
    val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(nowMs))

    // The preview handler sees keys before any child does; only KeyDown toggles, so one press
    // flips the flag once while its KeyUp falls through, and when nothing is active every key is
    // passed on.
    Box(Modifier.fillMaxSize().background(TvColors.Bg).onPreviewKeyEvent {
        if (it.type == KeyEventType.KeyDown && active &&
            (it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        ) { videoPaused = !videoPaused; true } else false
    }.focusRequester(focus).focusable()) {
        Column(Modifier.fillMaxSize()) {
            TvTopBar {
                if (active) {
                    // The !! reads hold here because active implies a non-null item.
                    Text("Упражнение ${state.item!!.exIndex} из ${state.item!!.exTotal}", color = TvColors.Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("⏱ ${formatLong(elapsed)}", color = TvColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                } else if (state.mode == "done") {
                    Text(clock, color = TvColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            when {
                // Branch order matters: done first, then group, then any other active mode, and
                // everything else falls to the idle screen.
                state.mode == "done" -> {
                    val summary = state.summary
                    // Without a server summary the set count falls back to progress.done and the
                    // minutes to 0.
                    val sets = summary?.sets ?: state.progress.done
                    val minutes = summary?.minutes ?: 0
                    Column(Modifier.fillMaxSize().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Box(Modifier.size(92.dp).clip(RoundedCornerShape(28.dp)).background(TvColors.Lime), contentAlignment = Alignment.Center) {
                            Text("✓", color = TvColors.LimeDark, fontSize = 52.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(18.dp))
                        Text("Готово! 🎉", color = TvColors.Ink, fontSize = 48.sp, fontWeight = FontWeight.Black)
                        Text(state.title, color = TvColors.Muted, fontSize = 22.sp)
                        Spacer(Modifier.height(24.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                            CastStatBox(sets.toString(), pluralRu(sets, "подход", "подхода", "подходов"))
                            CastStatBox(minutes.toString(), pluralRu(minutes, "минута", "минуты", "минут"))
                            // The per-person list is shown only when more than one participant
                            // took part.
                            if (state.participants.size > 1) {
                                Column(Modifier.clip(RoundedCornerShape(20.dp)).background(TvColors.Surface).padding(horizontal = 24.dp, vertical = 18.dp)) {
                                    state.participants.forEach {
                                        Text("${it.name} · ${it.setsDone}", color = TvColors.Lime, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                }
                            }
                        }
                    }
                }
                active && state.mode == "group" -> {
                    val item = state.item!!
                    // Отстающий участник (меньше всех подходов) подсвечивается.
                    val minSetsDone = state.participants.minOfOrNull { it.setsDone } ?: 0
                    Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 36.dp)) {
                        Row(Modifier.fillMaxWidth().height(230.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                            ExerciseMediaView(item.name, exMedia, api, videoPaused || state.paused, Modifier.width(340.dp).fillMaxHeight())
                            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                                Text(item.name, color = TvColors.Ink, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A set index past the total, e.g. 4 of 3, means every set of this
                                // exercise is done.
                                val finished = item.setIndex > item.setsTotal
                                // The plan index is clamped to the plan's range: set 5 on a
                                // three-entry plan reads entry 2, set 0 reads entry 0, and an
                                // empty plan gives getOrNull(0) = null.
                                val setLabel = formatSetLabel(item.plan.getOrNull((item.setIndex - 1).coerceIn(0, (item.plan.size - 1).coerceAtLeast(0))))
                                Row(verticalAlignment = Alignment.Bottom) {
                                    Text(if (finished) "✓" else "Подход ${item.setIndex}/${item.setsTotal}", color = TvColors.Ink, fontSize = 36.sp, fontWeight = FontWeight.Black)
                                    if (!finished && setLabel.isNotEmpty()) {
                                        Spacer(Modifier.width(16.dp))
                                        Text(setLabel, color = TvColors.Lime, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                }
                                // While sets remain the next exercise's name is shown; after the
                                // last set tvNextLabel decides, and null switches to the
                                // last-exercise text.
                                val nextName = if (item.setIndex <= item.setsTotal) state.next?.name else tvNextLabel(state)
                                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(TvColors.Surface).padding(horizontal = 16.dp, vertical = 10.dp)) {
                                    Text(if (nextName != null) "Дальше: $nextName" else "Последнее упражнение 💪", color = TvColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            for (participant in state.participants) {
                                // Only with several participants, and only those at the lowest set
                                // count who still have sets left; ties highlight everyone at that
                                // count.
                                val highlighted = state.participants.size > 1 &&
                                    participant.setsDone == minSetsDone && participant.setsDone < item.setsTotal
                                GroupPersonCard(participant, item.setsTotal, highlighted, Modifier.weight(1f).fillMaxHeight())
                            }
                        }
                    }
                    // Placed after the weighted column in the outer Column, so the footer keeps
                    // its own height at the bottom.
                    CastProgressFooter(state.progress.done, state.progress.total)
                }
                active -> {
                    val item = state.item!!
                    Row(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 36.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                        // Media takes slightly more than half of the row via the 1.05 / 0.95
                        // weights.
                        ExerciseMediaView(item.name, exMedia, api, videoPaused || state.paused, Modifier.weight(1.05f).fillMaxHeight())
                        Column(Modifier.weight(0.95f).fillMaxHeight()) {
                            Text(item.name, color = TvColors.Ink, fontSize = 40.sp, fontWeight = FontWeight.Black, lineHeight = 44.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            if (!item.notes.isNullOrBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Text(item.notes, color = TvColors.Muted, fontSize = 18.sp, maxLines = 2)
                            }
                            Spacer(Modifier.weight(1f))
                            val finished = item.setIndex > item.setsTotal
                            val setLabel = formatSetLabel(item.plan.getOrNull((item.setIndex - 1).coerceIn(0, (item.plan.size - 1).coerceAtLeast(0))))
                            Text(if (finished) "Упражнение сделано" else "Подход", color = TvColors.Muted, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(if (finished) "✓" else item.setIndex.toString(), color = TvColors.Ink, fontSize = 96.sp, fontWeight = FontWeight.Black, lineHeight = 96.sp)
                                if (!finished) {
                                    Text(" / ${item.setsTotal}", Modifier.padding(bottom = 12.dp), color = TvColors.MutedDark, fontSize = 46.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }
                            if (!finished && setLabel.isNotEmpty()) {
                                Text(setLabel, color = TvColors.Lime, fontSize = 38.sp, fontWeight = FontWeight.Black)
                            }
                            Spacer(Modifier.height(14.dp))
                            // Точки подходов: сделанные, текущий и оставшиеся (не больше 12).
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // At most 12 dots; a dot is lit when item.done has true at that
                                // index, missing entries count as not done, and the dot at
                                // setIndex - 1 marks the current set.
                                for (i in 0 until item.setsTotal.coerceAtMost(12)) {
                                    val done = item.done.getOrNull(i) == true
                                    Box(Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).background(
                                        if (done) TvColors.Lime
                                        else if (i == item.setIndex - 1) TvColors.Ink
                                        else TvColors.SurfaceElevated
                                    ))
                                }
                            }
                            Spacer(Modifier.weight(1f))
                            val nextName = if (item.setIndex <= item.setsTotal) state.next?.name else tvNextLabel(state)
                            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TvColors.Surface).padding(horizontal = 18.dp, vertical = 14.dp)) {
                                Text(if (nextName != null) "Дальше: $nextName" else "Последнее упражнение 💪", color = TvColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    CastProgressFooter(state.progress.done, state.progress.total)
                }
                else -> Column(Modifier.fillMaxSize().padding(48.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(clock, color = TvColors.Ink, fontSize = 112.sp, fontWeight = FontWeight.Black, letterSpacing = (-3).sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Ждём тренировку", color = TvColors.Ink, fontSize = 42.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    // Screen name and owner are joined with a dot, skipping whichever is null.
                    Text(listOfNotNull(snapshot.screenName, snapshot.owner).joinToString(" · "), color = TvColors.Muted, fontSize = 22.sp)
                    Spacer(Modifier.height(24.dp))
                    Text("Начните тренировку на телефоне и нажмите «Показать на ТВ»", color = TvColors.Lime, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Таймер отдыха — поверх всего.
        if (resting) {
            // Falls back to restLeft, so the bar starts full when the server sends no total;
            // restLeft 30 of restTotal 60 fills it to 0.5.
            val restTotal = state.restTotal ?: restLeft
            val nextLabel = tvNextLabel(state)
            Column(Modifier.fillMaxSize().background(TvColors.Bg).padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text("ОТДЫХ", color = TvColors.Muted, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                // The digits switch to the accent colour for the last 10 seconds.
                Text(formatClock(restLeft), color = if (restLeft <= 10) TvColors.Lime else TvColors.Ink, fontSize = 180.sp, fontWeight = FontWeight.Black, lineHeight = 182.sp)
                Box(Modifier.fillMaxWidth(0.58f).height(14.dp).clip(RoundedCornerShape(99.dp)).background(TvColors.SurfaceElevated)) {
                    Box(Modifier.fillMaxWidth(if (restTotal > 0) (restLeft.toFloat() / restTotal).coerceIn(0f, 1f) else 0f).height(14.dp).clip(RoundedCornerShape(99.dp)).background(TvColors.Lime))
                }
                if (nextLabel != null) {
                    Spacer(Modifier.height(24.dp))
                    val item = state.item
                    // While sets remain the line is prefixed with the current exercise name;
                    // otherwise only the next label is shown.
                    Text("Дальше: " + (if (item != null && item.setIndex <= item.setsTotal) "${item.name} · $nextLabel" else nextLabel), color = TvColors.Ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Группа: цели следующего подхода у участников.
                if (state.mode == "group" && state.participants.any { it.target != null }) {
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        for (participant in state.participants) {
                            participant.target?.let {
                                Text("${participant.name} ${formatSetLabel(it)}", color = TvColors.Lime, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                }
            }
        }

        // Пауза тренировки; во время отдыха скрыта.
        if (active && state.paused && !resting) {
            // Drawn after the main content so it covers it; hidden during rest because the rest
            // overlay already fills the screen.
            Box(Modifier.fillMaxSize().background(Color(0xD10F120E)), contentAlignment = Alignment.Center) {
                Text("Пауза", color = TvColors.Ink, fontSize = 68.sp, fontWeight = FontWeight.Black)
            }
        }

        // Плашка паузы видео (кнопка Центр/Пауза); во время отдыха скрыта.
        if (active && videoPaused && !state.paused && !resting) {
            // Shown only when the server pause is off, so this pill and the full pause overlay
            // never appear together.
            Box(Modifier.align(Alignment.TopCenter).padding(top = 18.dp).clip(RoundedCornerShape(99.dp)).background(TvColors.SurfaceElevated).padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text("⏸ Видео на паузе · «ОК» — продолжить", color = TvColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One participant's card in a group exercise. It shows the name, up to 10 set dashes, a status
 * line and a large result, and gets a thick accent border when highlighted. The result prefers the
 * next target, then a tick once all sets are done, then the last set's values, then a dash.
 */
@Composable
private fun GroupPersonCard(
    participant: TvParticipant,
    totalSets: Int,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    // Built only when at least one of last weight or reps exists, passing them through TvSet in
    // reps, weight order.
    val lastLabel = if (participant.lastWeight != null || participant.lastReps != null) {
        formatSetLabel(TvSet(participant.lastReps, participant.lastWeight, null))
    } else {
        null
    }
    val target = participant.target
    val targetLabel = target?.let { formatSetLabel(it) }
    // Example: no target, 3 of 3 sets done gives "✓"; no target, 1 of 3 done and no last values
    // gives "—".
    val resultText = targetLabel ?: if (participant.setsDone >= totalSets) "✓" else (lastLabel ?: "—")
    val cardShape = RoundedCornerShape(20.dp)

    // The unhighlighted border is 1 dp and transparent, so only the highlighted card shows a
    // visible edge.
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(TvColors.Surface)
            .border(
                border = BorderStroke(
                    width = if (highlighted) 3.dp else 1.dp,
                    color = if (highlighted) TvColors.Lime else Color.Transparent,
                ),
                shape = cardShape,
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = participant.name,
            color = TvColors.Ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Маленькие чёрточки подходов — ярко-зелёная сделана, тускло-серая ждёт.
            repeat(totalSets.coerceAtMost(10)) { i ->
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(if (i < participant.setsDone) TvColors.Lime else TvColors.SurfaceElevated),
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With a target the set number is setsDone + 1 capped at the total, so 3 of 3 done
            // still reads "Подход 3 из 3".
            Text(
                text = if (target != null) {
                    "Подход ${(participant.setsDone + 1).coerceAtMost(totalSets)} из $totalSets" +
                        (if (lastLabel != null) " · был $lastLabel" else "")
                } else {
                    "Готово · ${participant.setsDone} из $totalSets"
                },
                color = TvColors.Muted,
                fontSize = 15.sp,
            )
            Text(
                text = resultText,
                color = TvColors.Lime,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Bottom bar with the overall share of completed sets and a "done of total" caption.
 */
@Composable
private fun CastProgressFooter(done: Int, total: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .weight(1f)
                .height(10.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(TvColors.SurfaceElevated)
        ) {
            // Share of completed sets, empty when there is nothing to do
            val fraction = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(10.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(TvColors.Lime)
            )
        }
        Spacer(Modifier.width(18.dp))
        // The plural form follows total, not done, since the noun belongs to the total.
        Text(
            "$done из $total ${pluralRu(total, "подхода", "подходов", "подходов")}",
            color = TvColors.Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A value over a label in a fixed-width tile, so the summary tiles line up regardless of their
 * text.
 */
@Composable
private fun CastStatBox(value: String, label: String) {
    Column(
        Modifier
            .width(190.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.Surface)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value, color = TvColors.Ink, fontSize = 52.sp, fontWeight = FontWeight.Black,
        )
        Text(label, color = TvColors.Muted, fontSize = 18.sp)
    }
}
