/*
 * Keeps one server-sent-event channel open per paired token and publishes what it learns as a
 * StateFlow snapshot. Each cycle of the loop started by start fetches a fresh stream token, seeds
 * the snapshot from it, then suspends in openSse until the channel ends. openSse turns OkHttp
 * listener callbacks into one close reason via a CompletableDeferred. The loop then either calls
 * onUnpaired and stops, or marks the channel disconnected and waits out a backoff. job and
 * activeSource hold the running loop and channel so that stop can tear both down.
 */
package by.beldevan.tv.data

import android.util.Log
import java.net.URLEncoder
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Связка двух частей протокола:
 *  1. токен → streamToken;
 *  2. этот streamToken в query SSE.
 * На 401 от streamToken — телевизор отвязан → onUnpaired.
 * Любой другой обрыв — reconnect с экспоненциальным backoff; streamToken
 * перевыпускается каждый цикл.
 */
class TvStreamClient(
    private val api: TvApi,
    private val scope: CoroutineScope,
    private val onUnpaired: () -> Unit,
) {
    /**
     * Written both by the loop coroutine and by listener callbacks; every write replaces the whole
     * snapshot through copy.
     */
    private val _snapshot = MutableStateFlow(TvStreamSnapshot())
    val snapshot: StateFlow<TvStreamSnapshot> = _snapshot.asStateFlow()

    private var job: Job? = null
    private var activeSource: EventSource? = null

    fun start(token: String) {
        // Calling start again cancels the previous loop and channel first, so only one loop runs
        // per client.
        stop()
        job = scope.launch {
            // Counts consecutive failed cycles; it resets only after a channel that reached
            // onOpen, so repeated handshake failures keep growing the delay.
            var attempt = 0
            while (isActive) {
                try {
                    val st = api.streamToken(token)
                    _snapshot.value = _snapshot.value.copy(
                        owner = st.owner,
                        screenName = st.name,
                        allowBrowse = st.allowBrowse,
                        serverOffsetMs = st.serverNow - System.currentTimeMillis(),
                    )
                    val reason = openSse(st.token)
                    if (reason == SseCloseReason.UNPAIRED) {
                        onUnpaired()
                        return@launch
                    }
                    // Only a channel that opened was live: its drop is retried from the small backoff.
                    if (_snapshot.value.connected) attempt = 0
                } catch (e: ApiException) {
                    if (e.status == 401) {
                        onUnpaired()
                        return@launch
                    }
                    Log.w(TAG, "streamToken failed: ${e.message}")
                } catch (e: Exception) {
                    Log.w(TAG, "stream loop error: ${e.message}")
                }
                // Reached after every cycle that did not end in unpairing, including a normal
                // server close.
                _snapshot.value = _snapshot.value.copy(connected = false)
                // attempt 0→2 s, 1→4 s, 2→8 s, 3→16 s; from 4 on the shift stays at 4, giving 32 s
                // clipped to 30 s.
                val backoff = min(30_000L, 2_000L * (1L shl min(attempt, 4)))
                attempt++
                delay(backoff)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        activeSource?.cancel()
        activeSource = null
        // Back to defaults so a later start shows no stale owner or connected flag.
        _snapshot.value = TvStreamSnapshot()
    }

    private enum class SseCloseReason { ERROR, UNPAIRED }

    /** Открывает SSE, suspend'ится до его закрытия, возвращает причину. */
    private suspend fun openSse(streamToken: String): SseCloseReason {
        // Only the first complete call takes effect, so a later onClosed or onFailure cannot
        // overwrite an UNPAIRED reason already set.
        val deferred = CompletableDeferred<SseCloseReason>()
        // The token is URL-encoded because it is sent in the query string.
        val url = "${api.baseUrl()}/api/tv/stream?t=${
            URLEncoder.encode(streamToken, "UTF-8")
        }"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .build()
        val es = EventSources.createFactory(api.sseClient).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    _snapshot.value = _snapshot.value.copy(connected = true)
                }

                override fun onEvent(
                    eventSource: EventSource,
                    id: String?,
                    type: String?,
                    data: String,
                ) {
                    val msg = try {
                        api.json.decodeFromString(TvSseEnvelope.serializer(), data)
                    } catch (_: Exception) {
                        return // непарсящийся кадр — пропускаем
                    }
                    // Frames of any other type are ignored.
                    when (msg.type) {
                        "tv" -> {
                            val cur = _snapshot.value
                            // Null fields in a tv frame keep their previous values; a present
                            // serverNow recomputes the offset, e.g. a server clock 1500 ms ahead
                            // gives 1500.
                            _snapshot.value = cur.copy(
                                state = msg.state ?: cur.state,
                                owner = msg.owner ?: cur.owner,
                                serverOffsetMs = msg.serverNow?.let {
                                    it - System.currentTimeMillis()
                                } ?: cur.serverOffsetMs,
                            )
                        }
                        "config" -> if (msg.allowBrowse != null) {
                            _snapshot.value = _snapshot.value.copy(allowBrowse = msg.allowBrowse)
                        }
                        "unpaired" -> {
                            eventSource.cancel()
                            deferred.complete(SseCloseReason.UNPAIRED)
                        }
                    }
                }

                override fun onClosed(eventSource: EventSource) {
                    deferred.complete(SseCloseReason.ERROR)
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // A 401 on the SSE handshake is treated the same as a 401 from streamToken.
                    if (response?.code == 401) {
                        // 401 на SSE — телевизор отвязан
                        deferred.complete(SseCloseReason.UNPAIRED)
                    } else {
                        deferred.complete(SseCloseReason.ERROR)
                    }
                }
            },
        )
        activeSource = es
        // The finally block also runs when stop cancels the loop during await, so the source is
        // always cancelled. The identity check leaves a source from a newer call in place.
        try {
            return deferred.await()
        } finally {
            es.cancel()
            if (activeSource === es) activeSource = null
        }
    }

    companion object {
        private const val TAG = "1KrokTV"
    }
}
