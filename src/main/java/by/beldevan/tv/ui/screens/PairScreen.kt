/*
 * Shows the TV sign-in screen: it gets a pairing code from the server, shows it as text and as a
 * QR code, and waits for a phone to claim it. On start it reuses a stored pair (id plus poll
 * secret) if the server will renew it, and otherwise creates a new one. A polling loop, keyed to
 * the current pair id and secret, checks the pair every two seconds. The loop renews an expired
 * pair, replaces one the server no longer knows, and hands the token to onPaired once pairing
 * succeeds. A one-second clock feeds the countdown shown under the code.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.beldevan.tv.data.ApiException
import by.beldevan.tv.data.PairResponse
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvPrefs
import by.beldevan.tv.data.formatClock
import by.beldevan.tv.ui.components.QrCodeCanvas
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvPillBadge
import by.beldevan.tv.ui.theme.TvTopBar
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

/**
 * Drops any fractional seconds and a trailing Z, then parses the rest as UTC wall-clock time. It
 * returns epoch milliseconds, or null when parsing throws.
 */
private fun parseIsoUtcMillis(iso: String): Long? {
    val s = iso.substringBefore('.').removeSuffix("Z")
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(s)?.time
    }.getOrNull()
}

@Composable
fun PairScreen(
    api: TvApi,
    prefs: TvPrefs,
    host: String,
    onPaired: (String) -> Unit,
    onGuest: () -> Unit,
    onSwitchHost: () -> Unit,
) {
    // pair and secret are set together by the code below, and the polling effect restarts whenever
    // the pair id or the secret changes; error holds the text of the last failed create request.
    var pair by remember { mutableStateOf<PairResponse?>(null) }
    var secret by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Updated by the ticker below so that ttlSeconds is recomputed once a second.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val focusRequester = remember { FocusRequester() }

    // Requests a new pair from the server and stores its id and poll secret. A failed request is
    // tried again every two seconds until one succeeds.
    suspend fun createFreshPair() {
        while (true) {
            error = null
            try {
                val created = api.createPair()
                // A response without a poll secret ends the loop at once, with nothing saved and
                // pair still null.
                val sec = created.pollSecret ?: return
                prefs.savePair(created.pairId, sec)
                pair = created
                secret = sec
                return
            } catch (e: Exception) {
                // Clearing error at the top of each attempt means the message is shown only until
                // the next try starts.
                error = e.message ?: "Нет связи с сервером"
            }
            delay(2000)
        }
    }

    LaunchedEffect(Unit) {
        // The short wait lets the guest button's focusRequester get attached before focus is asked
        // for. runCatching absorbs the exception Compose throws if it still isn't attached.
        delay(80)
        runCatching { focusRequester.requestFocus() }
    }

    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowMs = System.currentTimeMillis()
        }
    }

    // Keyed on host, so switching hosts runs this again. A stored pair is tried first, and any
    // failure to renew it falls back to a fresh pair.
    LaunchedEffect(host) {
        val storedId = prefs.pairId
        val storedSecret = prefs.pollSecret
        if (!storedId.isNullOrBlank() && !storedSecret.isNullOrBlank()) {
            try {
                val renewed = api.renewPair(storedId, storedSecret)
                pair = renewed
                secret = storedSecret
                error = null
                return@LaunchedEffect
            } catch (_: Exception) {
                // Stored pair is unusable; fall back to a fresh one.
            }
        }
        createFreshPair()
    }

    // pair and secret stay null until one of the effects above has stored them, so this effect
    // does nothing until then.
    LaunchedEffect(pair?.pairId, secret) {
        val current = pair ?: return@LaunchedEffect
        val sec = secret ?: return@LaunchedEffect
        while (true) {
            delay(2000)
            try {
                val poll = api.pollPair(current.pairId, sec)
                when (poll.status) {
                    "paired" -> {
                        val token = poll.token
                        // A "paired" status with a blank token is treated as not yet paired, and
                        // polling goes on.
                        if (!token.isNullOrBlank()) {
                            // The stored pair is cleared before the token is handed over, so a
                            // later visit starts with a new pair.
                            prefs.clearPair()
                            onPaired(token)
                            return@LaunchedEffect
                        }
                    }
                    "expired" -> {
                        // A renewed pair with the same id does not restart this effect; the loop
                        // keeps polling with the id and secret it captured.
                        pair = api.renewPair(current.pairId, sec)
                    }
                }
            } catch (e: ApiException) {
                // A 404 means the server has dropped this pair, so a new one is created, which
                // also changes the effect's keys. Other API errors are ignored and polling goes
                // on.
                if (e.status == 404) {
                    createFreshPair()
                    return@LaunchedEffect
                }
            } catch (_: Exception) {
                // Transient failure; keep polling.
            }
        }
    }

    // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2. A
    // missing or unparseable expiry makes expMs 0, so the result is clamped to 0.
    val ttlSeconds = remember(pair?.expiresAt, nowMs) {
        val expMs = pair?.expiresAt?.let { parseIsoUtcMillis(it) } ?: 0L
        ((expMs - nowMs + 999) / 1000).toInt().coerceAtLeast(0)
    }

    // A six-character code is split into two groups of three, so "ABC123" becomes "ABC 123". The
    // seven-character placeholder is left as it is.
    val rawCode = pair?.code ?: "··· ···"
    val spaced = when {
        rawCode.length == 6 -> "${rawCode.substring(0, 3)} ${rawCode.substring(3)}"
        else -> rawCode
    }

    Column(Modifier.fillMaxSize().background(TvColors.Bg)) {
        TvTopBar {
            TvButton(host, onSwitchHost)
            TvPillBadge("Android TV 2.0")
        }

        Row(
            Modifier.fillMaxSize().padding(horizontal = 52.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier
                    .weight(1.1f)
                    .padding(end = 40.dp),
            ) {
                Text(
                    "Тренировки\nна большом экране",
                    color = TvColors.Ink,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1).sp,
                    lineHeight = 50.sp,
                )
                Spacer(Modifier.height(24.dp))
                PairStep("1", "Откройте приложение 1Krok или сайт на телефоне")
                Spacer(Modifier.height(14.dp))
                PairStep("2", "Нажмите «Показать на ТВ» → «Новый экран»")
                Spacer(Modifier.height(14.dp))
                PairStep("3", "Введите код или наведите камеру на QR — откроются ваши тренировки и курсы")
                Spacer(Modifier.height(28.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button holds the focusRequester, so it is the one that takes D-pad
                    // focus when the screen opens.
                    TvButton(
                        "⚡ Попробовать без входа →",
                        onGuest,
                        Modifier.focusRequester(focusRequester),
                        true,
                    )
                }
            }

            Column(
                Modifier
                    .width(360.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(TvColors.Surface)
                    .padding(horizontal = 28.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Код привязки", color = TvColors.Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(
                    spaced,
                    color = TvColors.Lime,
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(16.dp))
                val qr = pair?.qr
                // The placeholder box has the same 196 dp size as the QR code, so the card keeps
                // its layout until a pair arrives.
                if (!qr.isNullOrEmpty()) {
                    QrCodeCanvas(qr, 196.dp)
                } else {
                    Box(
                        Modifier.size(196.dp).clip(RoundedCornerShape(18.dp)).background(TvColors.SurfaceElevated),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("…", color = TvColors.Muted, fontSize = 32.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = when {
                        // An error message takes priority over the countdown, and the text is
                        // shown in the danger color in that case.
                        error != null -> "Нет связи: $error"
                        pair != null -> "Код обновится через ${formatClock(ttlSeconds)}"
                        else -> "Получаем код…"
                    },
                    color = if (error != null) TvColors.DangerText else TvColors.Muted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one numbered instruction: the step label in a small filled circle, followed by the
 * instruction text.
 */
@Composable
private fun PairStep(step: String, text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(TvColors.SurfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            Text(step, color = TvColors.Lime, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(14.dp))
        Text(text, color = TvColors.Ink, fontSize = 19.sp, lineHeight = 25.sp)
    }
}
