package by.beldevan.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCatalogCard
import by.beldevan.tv.data.TvHomeData
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvVideoCourseCard
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvChoiceChip
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val QUICK_ZONES = listOf(
    QuickZone("legs", "Ноги", listOf("ноги", "ягодицы")),
    QuickZone("back", "Спина", listOf("спина")),
    QuickZone("chest", "Грудь", listOf("грудь")),
    QuickZone("arms", "Руки и плечи", listOf("руки", "плечи")),
    QuickZone("core", "Пресс", listOf("пресс")),
)
private val QUICK_MINUTES = listOf(10, 15, 20, 30)
private val QUICK_PLACES = listOf("home" to "Дома", "gym" to "В зале")

/**
 * The screen of a paired TV or a guest: tabs for home, quick workout, catalog and video courses.
 * A workout card opens the preview of its exercises, which starts the player by hand or in auto mode.
 */
@Composable
fun BrowseScreen(
    api: TvApi,
    token: String?,
    screenName: String,
    owner: String?,
    refreshCounter: Int,
    onStartWorkout: (TvPlayableWorkout, Boolean) -> Unit,
    onStartCourse: (String) -> Unit,
    onPair: (() -> Unit)?,
    onUnpair: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val dataState = remember { mutableStateOf<TvHomeData?>(null) }
    val tabState = remember { mutableStateOf(BrowseTab.HOME) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<TvPlayableWorkout?>(null) }
    val heroFocus = remember { FocusRequester() }

    // Guests read the public home; a token reads the account's. A bumped refreshCounter reloads.
    LaunchedEffect(token, refreshCounter) {
        error = null
        try {
            dataState.value = if (token != null) api.home(token) else api.guestHome()
            delay(60)
            runCatching { heroFocus.requestFocus() }
        } catch (e: Exception) {
            error = e.message ?: "Не удалось загрузить"
        }
    }

    // Guests play without a session, so nothing they do is recorded.
    fun openCard(card: TvCatalogCard) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                preview = if (token != null) api.startPlay(token, card.kind, card.id) else api.guestPlayCatalog(card.id)
            } catch (e: Exception) {
                error = e.message ?: "Не удалось открыть тренировку"
            } finally {
                busy = false
            }
        }
    }

    BackHandler(enabled = preview != null) { preview = null }

    Column(Modifier.fillMaxSize()) {
        TvTopBar(
            leading = { TopBarTabsContent(BrowseTab.entries, tabState, dataState).invoke(this) },
            trailing = {
                Text(listOfNotNull(screenName, owner).joinToString(" · "), Modifier.weight(1f, fill = false), color = TvColors.Muted, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                onPair?.let { TvButton("📱 Привязать ТВ", it) }
                onUnpair?.let { TvButton("Отвязать", it, danger = true) }
            },
        )
        error?.let {
            Text(it, Modifier.padding(horizontal = 36.dp, vertical = 6.dp), color = TvColors.DangerText, fontSize = 16.sp)
        }
        val data = dataState.value
        val opened = preview
        when {
            opened != null -> WorkoutPreview(opened, { auto -> preview = null; onStartWorkout(opened, auto) }, { preview = null })
            data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (error == null) Text("Загружаем…", color = TvColors.Muted, fontSize = 24.sp)
            }
            tabState.value == BrowseTab.HOME -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(26.dp),
            ) {
                val hero = data.myWorkouts.firstOrNull() ?: data.catalog.firstOrNull()
                item("hero") { HomeTabHeroItem(api, hero, data, heroFocus, ::openCard) { tabState.value = BrowseTab.QUICK }.invoke(this) }
                if (data.myWorkouts.isNotEmpty()) item("mine") { HomeSectionItem(data, api, ::openCard) }
                item("catalog") { HomeSectionItemContent(data, api, ::openCard).invoke(this) }
                if (data.videoCourses.isNotEmpty()) item("courses") { VideoCoursesSection(data, api, onStartCourse).invoke(this) }
                item("hint") { BrowseScreenHint() }
            }
            tabState.value == BrowseTab.QUICK -> QuickTab(api, token, onStartWorkout)
            tabState.value == BrowseTab.CATALOG -> LazyVerticalGrid(
                GridCells.Adaptive(260.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                val cards = data.catalog
                items(cards.size, key = CatalogKeyLookup({ (it as TvCatalogCard).id }, cards)) { index ->
                    CatalogItemContent(cards, api, ::openCard).invoke(this, index)
                }
            }
            else -> LazyVerticalGrid(
                GridCells.Adaptive(300.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                val courses = data.videoCourses
                items(courses.size, key = CoursesKeyLookup({ (it as TvVideoCourseCard).id }, courses)) { index ->
                    CoursesTabItem(index, courses, api, onStartCourse)
                }
            }
        }
    }
}

/** The exercises of an opened workout; the start button that matches autoPlayDefault takes focus. */
@Composable
private fun WorkoutPreview(workout: TvPlayableWorkout, onStart: (auto: Boolean) -> Unit, onBack: () -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(workout) {
        delay(60)
        runCatching { focus.requestFocus() }
    }
    val exercises = workout.items.withIndex().toList()
    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(workout.title, color = TvColors.Ink, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Text(
            listOfNotNull(workout.subtitle, "~${workout.minutes} мин", "${workout.items.size} упр.").joinToString(" · "),
            color = TvColors.Muted, fontSize = 18.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            TvButton("▶ Начать", { onStart(false) }, if (workout.autoPlayDefault) Modifier else Modifier.focusRequester(focus), primary = !workout.autoPlayDefault)
            TvButton("⚡ Авто", { onStart(true) }, if (workout.autoPlayDefault) Modifier.focusRequester(focus) else Modifier, primary = workout.autoPlayDefault)
            TvButton("← Назад", onBack)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(exercises.size, key = WorkoutPreviewItemKey({ it.value.itemId }, exercises)) { index ->
                WorkoutPreviewItem(exercises, index)
            }
        }
    }
}

/** Quick workout: zones, minutes and place pick the exercises; the preview comes without a session. */
@Composable
private fun QuickTab(api: TvApi, token: String?, onStartWorkout: (TvPlayableWorkout, Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var zones by remember { mutableStateOf(emptySet<String>()) }
    var minutes by remember { mutableIntStateOf(15) }
    var place by remember { mutableStateOf("home") }
    val seed = remember { (System.currentTimeMillis() % 100_000).toInt() }
    var preview by remember { mutableStateOf<TvPlayableWorkout?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val muscles = QUICK_ZONES.filter { it.id in zones }.flatMap { it.muscles }

    suspend fun load(start: Boolean): TvPlayableWorkout =
        if (token != null) api.quickPlay(token, minutes, place, muscles, seed, start)
        else api.guestPlayQuick(minutes, place, muscles, seed)

    LaunchedEffect(zones, minutes, place) {
        error = null
        try {
            preview = load(start = false)
        } catch (e: Exception) {
            error = e.message ?: "Не удалось подобрать упражнения"
        }
    }

    fun start(auto: Boolean) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                onStartWorkout(load(start = true), auto)
            } catch (e: Exception) {
                error = e.message ?: "Не удалось начать тренировку"
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            QUICK_ZONES.forEach { zone ->
                TvChoiceChip(zone.label, zone.id in zones, { zones = if (zone.id in zones) zones - zone.id else zones + zone.id })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            QUICK_MINUTES.forEach { m -> TvChoiceChip("$m мин", m == minutes, { minutes = m }) }
            QUICK_PLACES.forEach { (id, label) -> TvChoiceChip(label, id == place, { place = id }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            TvButton("▶ Начать", { start(false) }, primary = true, enabled = preview?.items?.isNotEmpty() == true)
            TvButton("⚡ Авто", { start(true) }, enabled = preview?.items?.isNotEmpty() == true)
        }
        error?.let { Text(it, color = TvColors.DangerText, fontSize = 16.sp) }
        val exercises = preview?.items?.withIndex()?.toList().orEmpty()
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(exercises.size, key = QuickTabItemKey({ it.value.itemId }, exercises)) { index ->
                QuickTabItemContent(exercises).invoke(this, index)
            }
        }
    }
}
