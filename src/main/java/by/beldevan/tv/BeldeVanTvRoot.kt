/*
 * Chooses which TV screen to show from the remembered host, the pairing token, any self-launched
 * workout or course, and the live stream snapshot. Host and token start from prefs and are written
 * back when they change. The API is rebuilt whenever the host changes, and a stream client is
 * rebuilt for each API and runs only while a token is held. The branches of the when block are
 * checked in order, so host picking wins over pairing, a local workout wins over a course, and a
 * cast wins over browsing. A connection-loss pill is drawn over whichever screen is shown.
 */
package by.beldevan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvPrefs
import by.beldevan.tv.data.TvStreamClient
import by.beldevan.tv.ui.screens.BrowseScreen
import by.beldevan.tv.ui.screens.HostPickScreen
import by.beldevan.tv.ui.screens.LiveCastScreen
import by.beldevan.tv.ui.screens.PairScreen
import by.beldevan.tv.ui.screens.VideoCourseScreen
import by.beldevan.tv.ui.screens.WorkoutPlayerScreen
import by.beldevan.tv.ui.theme.TvColors
import kotlinx.coroutines.delay

@Composable
fun BeldeVanTvRoot(prefs: TvPrefs, deviceId: String, engine: TvSoundEngine, inCast: Boolean, onHostSelected: () -> Unit, onDone: () -> Unit, onBusyChanged: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf(prefs.host) }
    var token by remember { mutableStateOf(prefs.token) }
    var pairingRequested by remember { mutableStateOf(false) }
    // The Boolean in the pair is the autoplay flag. Null means no locally started workout is open.
    var activeWorkout by remember { mutableStateOf<Pair<TvPlayableWorkout, Boolean>?>(null) }
    var activeCourseId by remember { mutableStateOf<String?>(null) }
    // Incremented after a completed workout or a closed course, and passed to BrowseScreen as a
    // changing value.
    var refreshCounter by remember { mutableIntStateOf(0) }

    // API is rebuilt per host.
    val api = remember(host) { TvApi({ host ?: "default-host.example" }, deviceId) }
    // The trailing lambda is invoked by the client. It drops the stored token and resets all local
    // screens, so the UI returns to the pair screen.
    val client = remember(api) {
        TvStreamClient(api, scope) {
            prefs.clearToken(); token = null; activeWorkout = null; activeCourseId = null; pairingRequested = false
        }
    }
    // Keyed on client and token. A new value disposes the old effect, which stops the client, then
    // restarts it with the current token; a null token only stops it.
    DisposableEffect(client, token) {
        val currentToken = token
        if (currentToken != null) client.start(currentToken) else client.stop()
        onDispose { client.stop() }
    }
    val snapshot by client.snapshot.collectAsState()
    // Modes "solo" and "group" count as a cast workout. "done" also keeps the cast screen up,
    // through castActive.
    val inCastWorkout = snapshot.state.mode == "solo" || snapshot.state.mode == "group"
    val castActive = inCastWorkout || snapshot.state.mode == "done"

    // Close any self-launched workout or course when a cast takes over the screen.
    LaunchedEffect(castActive) { if (castActive) { activeWorkout = null; activeCourseId = null } }
    // Reports busy to the caller whenever the cast state, the local workout or the open course
    // changes.
    LaunchedEffect(inCastWorkout, activeWorkout, activeCourseId) {
        onBusyChanged(inCastWorkout || activeWorkout != null || activeCourseId != null)
    }

    // Connection-loss banner: a paired stream that stays down for 5s shows a
    // pill. The delay restarts whenever the connected state flips, so a blip
    // that recovers inside the window never shows it.
    var lostConnection by remember { mutableStateOf(false) }
    LaunchedEffect(token, snapshot.connected) {
        if (token == null || snapshot.connected) { lostConnection = false } else { delay(5_000); lostConnection = true }
    }

    Box(
        Modifier.fillMaxSize().background(TvColors.Bg),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // inCast forces the host picker even when a host is already stored.
            host == null || inCast -> {
                HostPickScreen(selectedHost = host) { selected ->
                    val hostChanged = host != null && host != selected
                    prefs.host = selected; host = selected
                    if (hostChanged) { prefs.clearPair(); prefs.clearToken(); token = null; activeWorkout = null; activeCourseId = null }
                    onHostSelected()
                }
            }
            // Once pairing is skipped (pairingRequested = true), an unpaired user falls through to
            // BrowseScreen. Its onPair clears the flag again, which brings this screen back.
            token == null && !pairingRequested -> {
                // The host here is non-null because the first branch takes the null case.
                PairScreen(api, prefs, host!!, { newToken ->
                    prefs.token = newToken; token = newToken; pairingRequested = false
                }, { pairingRequested = true }, onDone)
            }
            activeWorkout != null -> {
                val (workout, autoPlay) = activeWorkout!!
                // onLink is offered only when unpaired. It closes the workout and clears
                // pairingRequested, so the pair screen appears next.
                WorkoutPlayerScreen(workout, autoPlay, token, api, engine, onExit = { completed ->
                    activeWorkout = null
                    if (completed) refreshCounter++
                }, onLink = if (token == null) ({ activeWorkout = null; pairingRequested = false }) else null)
            }
            // A course needs a token. Without one this branch is passed over.
            activeCourseId != null && token != null -> {
                VideoCourseScreen(courseId = activeCourseId!!, token = token!!, api = api,
                    onClose = { activeCourseId = null; refreshCounter++ },
                    onStartWorkout = { w -> activeCourseId = null; activeWorkout = w to w.autoPlayDefault })
            }
            // When paired, the live cast screen is shown while a cast is active or while the
            // snapshot disallows browsing.
            token != null && (castActive || !snapshot.allowBrowse) -> {
                LiveCastScreen(snapshot, token!!, api, engine)
            }
            else -> {
                BrowseScreen(api, token, snapshot.screenName, snapshot.owner, refreshCounter,
                    onStartWorkout = { w, autoPlay -> activeWorkout = w to autoPlay },
                    onStartCourse = { id -> activeCourseId = id },
                    onPair = if (token == null) ({ pairingRequested = false }) else null,
                    onUnpair = if (token != null) ({ prefs.clearToken(); token = null }) else null)
            }
        }
        // Drawn over every screen.
        if (token != null && lostConnection) {
            // Pill anchored 26 dp above the bottom edge. The 99 dp corner radius rounds its ends
            // fully at this height.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 26.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(TvColors.WarnBg)
                    .padding(horizontal = 22.dp, vertical = 10.dp),
            ) {
                Text("Нет связи — переподключаемся…", color = TvColors.WarnText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
