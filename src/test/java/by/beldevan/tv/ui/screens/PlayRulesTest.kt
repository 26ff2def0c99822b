/*
 * Calls the player's rule functions directly: autoDurationFor, adjustPlan and completeCurrentSet.
 * completeCurrentSet gets fresh state holders for the player screen's state. Sets sent to the
 * server are read back through the stub's phone sessions call.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import by.beldevan.tv.AppTest
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvPlayableExercise
import by.beldevan.tv.data.TvPlayableWorkout
import by.beldevan.tv.data.TvSet
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The player's rules: auto work time, plan chips, rest length, and which sets go to the server. */
class PlayRulesTest : AppTest() {
    private val api = TvApi({ "host-one.example" }, "test")

    /** Completes [set] of exercise [ex] as the player's button does; returns the rest it starts. */
    private fun complete(w: TvPlayableWorkout, ex: Int, set: Int, token: String?, restSec: Int = 45): Int = runBlocking {
        // Receives the rest length in seconds that completeCurrentSet starts.
        val rest = mutableIntStateOf(0)
        val no = { mutableStateOf(false) }
        // coroutineScope returns only after every child job launched in this scope, such as a set
        // upload, has finished, so the sessions read later already hold it.
        coroutineScope {
            // restSec is set on a copy of the item, so a test can choose the rest length without
            // changing the workout.
            completeCurrentSet(set, w.items[ex].copy(restSec = restSec), w.items[ex].plan, w, TvSoundEngine(),
                mutableStateOf(w.items.map { it.done }), mutableIntStateOf(ex), LinkedHashMap(), token, this, api,
                no(), no(), no(), mutableStateOf(PlayStage.WORK), no(), no(), mutableStateOf(emptyList()), rest, mutableIntStateOf(0))
        }
        rest.intValue
    }

    @Test
    fun autoDurationIsTheSetTimeElseThreeSecondsARepWithin15To90Else40() {
        // 30 s of set time wins; 8 reps give 8 × 3 = 24 s; 3 reps give 9 s, raised to 15; 40 reps
        // give 120 s, cut to 90; 0 reps and null fall back to 40.
        val sets = listOf(TvSet(8, timeSec = 30), TvSet(8, timeSec = 0), TvSet(3), TvSet(40), TvSet(0), null)
        assertEquals(listOf(30, 24, 15, 90, 40, 40), sets.map(::autoDurationFor))
    }

    @Test
    fun planChipsChangeFromTheCurrentSetOnRoundedAndFloored() {
        // Changes apply from set index 1 onward in exercise 0, so set 0 and exercise 1 keep their
        // values.
        val plan = listOf(listOf(TvSet(2, 0.1), TvSet(1, 0.2), TvSet(null, 1.0)), listOf(TvSet(5, 5.0)))
        fun adjust(metric: String, delta: Double): List<TvSet> {
            var out = plan
            adjustPlan(plan, 0, 1, metric, delta) { out = it }
            assertEquals(plan[1], out[1])
            return out[0]
        }
        // 0.2 + 0.1 is rounded to 0.3, and 1.0 becomes 1.1.
        assertEquals(listOf(TvSet(2, 0.1), TvSet(1, 0.3), TvSet(null, 1.1)), adjust("weight", 0.1))
        // Weights that would go below zero are floored at 0.0.
        assertEquals(listOf(TvSet(2, 0.1), TvSet(1, 0.0), TvSet(null, 0.0)), adjust("weight", -2.5))
        // Lowering reps by one leaves set 1 at 1 rep and gives the set with no reps 9.
        assertEquals(listOf(TvSet(2, 0.1), TvSet(1, 0.2), TvSet(9, 1.0)), adjust("reps", -1.0))
    }

    @Test
    fun restLastsAtLeastFiveSeconds() {
        val w = TvPlayableWorkout("catalog", "w", title = "W", items = listOf(TvPlayableExercise("i1", "e", "E", sets = 2, done = listOf(false, false))))
        // Rests of 0 and 4 s are raised to 5; rests of 5 and 30 s stay as they are.
        assertEquals(listOf(5, 5, 5, 30), listOf(0, 4, 5, 30).map { complete(w, 0, 0, null, it) })
    }

    @Test
    fun setsAreLoggedOnlyWithATokenASessionAndARecordableKind() {
        val (token, w) = runBlocking {
            // Pairs a fresh code through the stub's phone call, then starts a catalog session on
            // the stub with the new token.
            val t = phone("POST", "/phone/pair", JSONObject().put("code", api.createPair().code)).getString("token")
            t to api.startPlay(t, "catalog", "cat-legs")
        }
        // Only this call has a token, a session, a recordable catalog kind and canRecord. Each
        // later call drops one of these, or uses the coach_workout or guest_quick kind, and none
        // of them may be logged.
        complete(w, 0, 0, token)
        complete(w, 0, 1, null)
        complete(w.copy(kind = "coach_workout"), 0, 2, token)
        complete(w.copy(kind = "guest_quick"), 0, 3, token)
        complete(w.copy(canRecord = false), 1, 0, token)
        complete(w.copy(sessionId = null), 1, 1, token)
        val sets = phone("GET", "/phone/sessions?token=$token").getJSONArray("sessions").getJSONObject(0).getJSONArray("sets")
        // The stub keys sets by itemId:setNumber; set index 0 arriving as setNumber 1 shows that
        // set numbers start at one.
        assertEquals(listOf("i1:1"), (0 until sets.length()).map { sets.getJSONObject(it).let { s -> "${s["itemId"]}:${s["setNumber"]}" } })
    }
}
