/*
 * Shows a video course and its lessons on a TV screen, with a player for one lesson at a time. The
 * course screen keeps the loaded course, the open lesson and the loading, error and busy flags as
 * Compose state, and changes them only inside coroutines from its own scope. A non-null lesson
 * swaps the course list for LessonPlayerView, whose callbacks lead back to the screen's
 * openLesson, markDone and startWorkout. The player view builds an ExoPlayer only for direct video
 * URLs, polls its position for the progress bar, and maps remote media keys to play, pause and
 * 15-second seeks.
 */
package by.beldevan.tv.ui.screens

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvVideoCourseDetail
import by.beldevan.tv.data.TvVideoLessonDetail
import by.beldevan.tv.data.formatClock
import by.beldevan.tv.ui.components.TvImage
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvPillBadge
import by.beldevan.tv.ui.theme.TvTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads the course when first shown and again whenever courseId changes. Back first closes an open
 * lesson and only then calls onClose. Any failed call shows the exception message, or a fixed
 * Russian fallback, above the content.
 */
@Composable
fun VideoCourseScreen(
    courseId: String,
    token: String,
    api: TvApi,
    onClose: () -> Unit,
    onStartWorkout: (TvPlayableWorkout) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var course by remember { mutableStateOf<TvVideoCourseDetail?>(null) }
    var lesson by remember { mutableStateOf<TvVideoLessonDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // One flag guards both openLesson and startWorkout, so while one request runs the other is
    // ignored, and the lesson and Continue buttons are disabled.
    var busy by remember { mutableStateOf(false) }

    // Clears the error before the request, and clears loading in finally, so loading never stays
    // set after a failure. A failed reload keeps the course that was shown before.
    fun reloadCourse() {
        scope.launch {
            loading = true
            error = null
            try {
                course = api.videoCourse(token, courseId)
            } catch (e: Exception) {
                error = e.message ?: "Не удалось загрузить курс"
            } finally {
                loading = false
            }
        }
    }

    // Returns at once if a request is already running. On failure the lesson state is left as it
    // was, so from the list the screen stays on the course and shows the error.
    fun openLesson(lessonId: String) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                lesson = api.videoLesson(token, courseId, lessonId)
            } catch (e: Exception) {
                error = e.message ?: "Урок пока закрыт"
            } finally {
                busy = false
            }
        }
    }

    // Runs without the busy guard. If the server call fails, the local lesson and course are not
    // touched.
    fun markDone(lessonId: String) {
        scope.launch {
            try {
                api.completeVideoLesson(token, courseId, lessonId)
            } catch (e: Exception) {
                error = e.message ?: "Не удалось отметить урок"
                return@launch
            }
            try {
                // Marks the lesson done locally only if the open lesson still has this id. If the
                // user has already moved to another lesson, that lesson is left alone. The reload
                // then refreshes the counters and the Continue target.
                lesson = lesson?.let { if (it.id == lessonId) it.copy(state = "done") else it }
                reloadCourse()
            } catch (_: Exception) {
                // ошибки обновления после отметки не показываем
            }
        }
    }

    // On success the workout goes straight to onStartWorkout. Unlike openLesson, the previous
    // error is not cleared first.
    fun startWorkout(lessonId: String) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                onStartWorkout(api.startLessonWorkout(token, courseId, lessonId))
            } catch (e: Exception) {
                error = e.message ?: "Тренировка пока закрыта"
            } finally {
                busy = false
            }
        }
    }

    // Effect keyed on courseId, so recomposition does not start a new load. Only a different
    // course does.
    LaunchedEffect(courseId) { reloadCourse() }

    // «Назад» сначала закрывает открытый урок, затем экран курса
    BackHandler {
        if (lesson != null) lesson = null else onClose()
    }

    // Copied to a local val so the smart cast to non-null holds inside the lambdas below.
    val active = lesson
    if (active != null) {
        LessonPlayerView(
            courseTitle = course?.title ?: "Видеокурс",
            lesson = active,
            api = api,
            busy = busy,
            onBack = { lesson = null },
            onMarkDone = { markDone(active.id) },
            onNext = { active.nextLessonId?.let { openLesson(it) } },
            onWorkout = { startWorkout(active.id) },
        )
        // While a lesson is open, nothing below is composed, including the focus requester and its
        // effect. Closing the lesson composes them again, so focus can return to the Continue
        // button.
        return
    }

    val continueFocus = remember { FocusRequester() }
    // Keyed on the course id, so a reload of the same course does not move focus again. Focus is
    // requested only when the continue button exists, because it holds continueFocus.
    LaunchedEffect(course?.id) {
        if (course?.continueLessonId == null) return@LaunchedEffect
        // Short wait so the button is laid out and attached to continueFocus before focus is
        // requested. runCatching drops the exception if it still is not attached.
        delay(60)
        runCatching { continueFocus.requestFocus() }
    }

    Column(modifier = Modifier.fillMaxSize().background(TvColors.Bg)) {
        TvTopBar(
            leading = {},
            trailing = { TvButton("← Назад", onClick = onClose) },
        )
        error?.let {
            Text(
                text = it,
                color = TvColors.DangerText,
                fontSize = 16.sp,
                modifier = Modifier.padding(horizontal = 36.dp, vertical = 6.dp),
            )
        }
        val detail = course
        // The loading text shows only when no course is loaded yet. During a reload of a loaded
        // course, the list stays visible.
        when {
            loading && detail == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Загружаем курс…", color = TvColors.Muted, fontSize = 24.sp)
            }

            // Failed first load: only the error text above is shown.
            detail == null -> {}

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                item("head") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Shows the module count and completed/total lessons from the server, e.g.
                        // 4 modules and 7/20 lessons.
                        TvPillBadge(
                            "ВИДЕОКУРС · ${detail.modules.size} МОДУЛЕЙ · ${detail.done}/${detail.lessons} УРОКОВ",
                        )
                        Text(
                            text = detail.title,
                            color = TvColors.Ink,
                            fontSize = 46.sp,
                            lineHeight = 50.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 2,
                        )
                        Text(
                            text = "Отметка прохождения урока сразу двигает прогресс по этому курсу на всех ваших устройствах.",
                            color = TvColors.Muted,
                            fontSize = 16.sp,
                        )
                        val continueLessonId = detail.continueLessonId
                        // A null continue id is treated as a finished course, so a badge takes the
                        // button's place.
                        if (continueLessonId != null) {
                            TvButton(
                                text = "▶ Продолжить",
                                onClick = { openLesson(continueLessonId) },
                                modifier = Modifier.focusRequester(continueFocus),
                                primary = true,
                                enabled = !busy,
                            )
                        } else {
                            TvPillBadge("КУРС ПРОЙДЕН")
                        }
                    }
                }
                // Module ids are the item keys, so they must be unique within the course.
                items(detail.modules, key = { it.id }) { module ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = module.title,
                            color = TvColors.Ink,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                        )
                        // Numbering restarts at 1 in each module because the index is per module,
                        // not across the course.
                        module.lessons.forEachIndexed { lessonIndex, item ->
                            TvButton(
                                text = "${lessonIndex + 1}. ${item.title}",
                                onClick = { openLesson(item.id) },
                                enabled = !busy,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen lesson view. Playback, the progress bar and the seek buttons appear only when a
 * player was built. Otherwise it shows an image or the lesson text.
 */
@Composable
internal fun LessonPlayerView(
    courseTitle: String,
    lesson: TvVideoLessonDetail,
    api: TvApi,
    busy: Boolean,
    onBack: () -> Unit,
    onMarkDone: () -> Unit,
    onNext: () -> Unit,
    onWorkout: () -> Unit,
) {
    val context = LocalContext.current
    // Resolved once per raw media URL, so recomposition does not resolve it again.
    val mediaUrl = remember(lesson.media?.url) { api.resolveUrl(lesson.media?.url) }
    // внешние видеохостинги не проигрываются встроенным плеером
    val directVideo = remember(mediaUrl, lesson.media?.type) {
        // A plain substring test over the whole URL. Any listed external host anywhere in it rules
        // out the built-in player.
        lesson.media?.type == "video" && mediaUrl != null &&
            !mediaUrl.contains("youtube.com") &&
            !mediaUrl.contains("youtu.be") &&
            !mediaUrl.contains("rutube.ru") &&
            !mediaUrl.contains("vk.com")
    }
    // A new player is built only when the URL or direct flag changes. It starts playing as soon as
    // it is prepared.
    val exoPlayer = remember(mediaUrl, directVideo) {
        if (!directVideo || mediaUrl == null) null else ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(mediaUrl))
            playWhenReady = true
            prepare()
        }
    }
    // Starts as true to match playWhenReady. It is reset per lesson, and the listener below gets
    // the state object itself.
    val playing = remember(lesson.id) { mutableStateOf(true) }
    val isPlaying by playing
    var positionMs by remember(lesson.id) { mutableLongStateOf(0L) }
    var durationMs by remember(lesson.id) { mutableLongStateOf(0L) }

    // Keyed on the player instance, so a new player gets its own listener. The object returned
    // from LessonPlayerDisposable runs when this player leaves composition or is replaced.
    DisposableEffect(exoPlayer) {
        val p = exoPlayer ?: return@DisposableEffect onDispose {}
        val listener = LessonPlayerListener(playing, lesson, onMarkDone)
        p.addListener(listener)
        LessonPlayerDisposable(p, listener)
    }

    // Polls every 500 ms while this player is current. Compose cancels the loop when the key
    // changes or the view leaves. The clamp turns ExoPlayer's negative unknown-duration value into
    // 0, which hides the progress bar.
    LaunchedEffect(exoPlayer) {
        val p = exoPlayer ?: return@LaunchedEffect
        while (true) {
            positionMs = p.currentPosition.coerceAtLeast(0)
            durationMs = p.duration.coerceAtLeast(0)
            delay(500)
        }
    }

    // Acts on the player's own isPlaying flag rather than the UI state, so a stale label cannot
    // invert the action.
    fun togglePlay() {
        val p = exoPlayer ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    // Clamps the target to the known duration. At 10 s, rewinding 15 s gives -5 s, which becomes
    // 0. At 590 s of 600 s, forward gives 605 s, which becomes 600 s. While the duration is
    // unknown, dur is 0, so any seek goes to 0.
    fun seekBy(ms: Long) {
        val p = exoPlayer ?: return
        val dur = p.duration.coerceAtLeast(0)
        p.seekTo((p.currentPosition + ms).coerceIn(0, dur))
    }

    // Attached to the play button when there is a player, otherwise to the workout button. If
    // there is neither, requestFocus fails and runCatching drops it.
    val focusFirst = remember { FocusRequester() }
    LaunchedEffect(lesson.id) {
        delay(60)
        runCatching { focusFirst.requestFocus() }
    }

    // Remembered per player, because togglePlay and seekBy capture the current exoPlayer. Only
    // KeyDown is handled, so a key's KeyUp does not trigger the action twice. Returning true
    // consumes the media keys before the focused button sees them.
    remember(exoPlayer) {
        { e: KeyEvent ->
            if (e.type != KeyEventType.KeyDown) false else {
                when (e.nativeKeyEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        togglePlay()
                        true
                    }

                    android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        seekBy(-15_000)
                        true
                    }

                    android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        seekBy(15_000)
                        true
                    }

                    else -> false
                }
            }
        }
    }.let { handler ->
        Column(modifier = Modifier.fillMaxSize().background(TvColors.Bg).onPreviewKeyEvent(handler)) {
            TvTopBar(
                leading = { TvPillBadge("$courseTitle · ${lesson.module}") },
                trailing = { TvButton("← К урокам", onClick = onBack) },
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (exoPlayer != null) {
                    // The factory runs once per view. update reassigns the player when a new
                    // exoPlayer replaces the old one.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                player = exoPlayer
                            }
                        },
                        update = { it.player = exoPlayer },
                    )
                } else if (lesson.media?.type == "image" && mediaUrl != null) {
                    TvImage(
                        url = mediaUrl,
                        contentDescription = lesson.title,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().background(TvColors.Surface).padding(36.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            lesson.title,
                            color = TvColors.Ink,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // A blank body is skipped so no empty gap is drawn.
                        lesson.body?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(14.dp))
                            Text(it, color = TvColors.Muted, fontSize = 19.sp, lineHeight = 27.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
                        }
                        // Shown only for video that was ruled out as direct, i.e. an external
                        // host. Media of type video with no URL also lands here.
                        if (lesson.media?.type == "video" && !directVideo) {
                            Spacer(Modifier.height(14.dp))
                            Text(
                                text = "Внешнее видео урока доступно в браузере trainer.example/tv или на телефоне.",
                                color = TvColors.Lime,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp, vertical = 14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        lesson.title,
                        color = TvColors.Ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Needs a known, positive duration. Both values are cut to whole seconds
                    // before formatting, e.g. 65_500 ms becomes 65.
                    if (exoPlayer != null && durationMs > 0) {
                        Text(
                            "${formatClock((positionMs / 1000).toInt())} / ${formatClock((durationMs / 1000).toInt())}",
                            color = TvColors.Muted,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                if (exoPlayer != null && durationMs > 0) {
                    Spacer(Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(TvColors.SurfaceElevated),
                    ) {
                        // The durationMs > 0 check above rules out division by zero. At 30 s of
                        // 120 s the fill is 0.25 of the width, and the clamp keeps it within 0..1.
                        val frac = (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(frac)
                                .height(8.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(TvColors.Lime),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (exoPlayer != null) {
                        TvButton(
                            text = if (isPlaying) "⏸ Пауза" else "▶ Смотреть",
                            onClick = { togglePlay() },
                            modifier = Modifier.focusRequester(focusFirst),
                            primary = true,
                        )
                        TvButton("↺ −15 с", onClick = { seekBy(-15_000) })
                        TvButton("↻ +15 с", onClick = { seekBy(15_000) })
                    }
                    // When there is no player, the workout button becomes the primary action and
                    // takes the first focus.
                    lesson.workout?.let { wo ->
                        TvButton(
                            text = "🏋️ Тренировка (${wo.exercises})",
                            onClick = onWorkout,
                            modifier = if (exoPlayer == null) Modifier.focusRequester(focusFirst) else Modifier,
                            primary = exoPlayer == null,
                            enabled = !busy,
                        )
                    }
                    // Hidden once the lesson is done. markDone updates lesson.state locally, so
                    // the button disappears without reopening the lesson. It is not disabled while
                    // busy.
                    if (lesson.state != "done") {
                        TvButton("✓ Пройден", onClick = onMarkDone)
                    }
                    if (lesson.nextLessonId != null) {
                        // Calls back to openLesson, which replaces the lesson. State remembered by
                        // lesson.id then resets for the new lesson.
                        TvButton("Следующий урок →", onClick = onNext, enabled = !busy)
                    }
                }
            }
        }
    }
}
