/*
 * Wraps a JSON HTTP backend for a TV client. Each public suspend method builds a query string or
 * an org.json body, then passes the method, path and optional token to the private request helper.
 * That helper runs the blocking OkHttp call on the IO dispatcher and decodes the reply with
 * kotlinx.serialization. hostProvider is read on every call, so a host change applies to the next
 * request without rebuilding anything. Non-2xx replies become ApiException carrying the text from
 * extractError, and the top-level tvApiRequest extension repeats the same request path for callers
 * outside the class.
 */
package by.beldevan.tv.data

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class TvApi(private val hostProvider: () -> String, @PublishedApi internal val userAgent: String) {
  /**
   * Unknown keys are ignored, so extra server fields don't break decoding; coerceInputValues turns
   * a null or unknown enum value into the property's default when the property is non-nullable and
   * has one.
   */
  val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
  }

  val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    .build()

  /**
   * A read timeout of 0 disables the read timeout, so a response that stays open with no data is
   * never cut off by this client.
   */
  val sseClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(true)
    .build()

  @PublishedApi internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

  fun baseUrl(): String = "https://${hostProvider()}"

  /**
   * The check ignores case, so a host ending in ".RU" also returns true.
   */
  fun isRuHost(): Boolean = hostProvider().endsWith(".ru", ignoreCase = true)

  /** Абсолютный URL: относительный путь дополняется baseUrl(). */
  fun resolveUrl(path: String?): String? {
    // Null or blank gives null, and http or https URLs pass through unchanged. For example,
    // "img/a.png" and "/img/a.png" both become baseUrl() + "/img/a.png".
    if (path.isNullOrBlank()) return null
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val p = if (path.startsWith("/")) path else "/$path"
    return baseUrl() + p
  }

  private suspend inline fun <reified T> request(
    method: String,
    path: String,
    bodyJson: String? = null,
    token: String? = null,
  ): T {
    // The serializer for the reified T is resolved here, before switching dispatchers, and is then
    // used by decodeFromString.
    val serializer = serializer<T>()
    return withContext(Dispatchers.IO) {
      val b = Request.Builder()
        .url(baseUrl() + "/api" + path)
        .header("User-Agent", userAgent)
        .header("Accept", "application/json")
      // A null or blank token omits the header, which is how the guest and pairing calls go out
      // unauthenticated.
      if (!token.isNullOrBlank()) b.header("X-TV-Token", token)
      // POST always gets a body, with "{}" substituted for null. Other methods pass a body only
      // when bodyJson is given.
      when (method) {
        "GET" -> b.get()
        "POST" -> b.post((bodyJson ?: "{}").toRequestBody(jsonMedia))
        else -> b.method(method, bodyJson?.toRequestBody(jsonMedia))
      }
      // use closes the response. The body is read in full before the status check so that an error
      // reply's text can reach extractError; a missing body reads as "".
      client.newCall(b.build()).execute().use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
          throw ApiException(res.code, extractError(text, res.code))
        }
        // A successful but empty or mismatched body throws a serialization exception rather than
        // ApiException.
        json.decodeFromString(serializer, text)
      }
    }
  }

  @PublishedApi internal fun extractError(raw: String, code: Int): String {
    return try {
      val el = org.json.JSONObject(raw).opt("message")
      when (el) {
        is org.json.JSONArray -> (0 until el.length()).mapNotNull { el.optString(it) }.joinToString(", ")
        is String -> el.ifBlank { "Ошибка $code" }
        else -> "Ошибка $code"
      }
    } catch (_: Exception) {
      "Ошибка $code"
    }
  }

  suspend fun createPair(): PairResponse = request("POST", "/tv/pair")

  suspend fun renewPair(pairId: String, secret: String): PairResponse =
    request("POST", "/tv/pair/$pairId/renew", org.json.JSONObject().put("s", secret).toString())

  /**
   * The secret is URL-encoded into the query, while pairId is inserted into the path as is.
   */
  suspend fun pollPair(pairId: String, secret: String): PollResponse =
    request("GET", "/tv/pair/$pairId?s=${URLEncoder.encode(secret, "UTF-8")}")

  suspend fun home(token: String): TvHomeData = request("GET", "/tv/home", token = token)

  suspend fun guestHome(): TvHomeData = request("GET", "/tv/guest/home")

  suspend fun exerciseMedia(token: String, exerciseId: String): TvExerciseMedia =
    request("GET", "/tv/exercise/$exerciseId", token = token)

  suspend fun startPlay(token: String, kind: String, id: String): TvPlayableWorkout =
    request("POST", "/tv/play/start", org.json.JSONObject().put("kind", kind).put("id", id).toString(), token)

  /**
   * equipment is always sent as an empty array, and the muscles list is copied into a JSON array.
   */
  suspend fun quickPlay(
    token: String,
    minutes: Int,
    place: String,
    muscles: List<String>,
    seed: Int,
    start: Boolean,
  ): TvPlayableWorkout =
    request(
      "POST",
      "/tv/play/quick",
      org.json.JSONObject()
        .put("minutes", minutes)
        .put("place", place)
        .put("equipment", org.json.JSONArray())
        .put("muscles", org.json.JSONArray(muscles))
        .put("seed", seed)
        .put("start", start)
        .toString(),
      token,
    )

  suspend fun guestPlayCatalog(id: String): TvPlayableWorkout =
    request("POST", "/tv/guest/play", org.json.JSONObject().put("kind", "catalog").put("id", id).toString())

  /**
   * This uses the same body as quickPlay but with kind "quick", no start flag and no token.
   */
  suspend fun guestPlayQuick(minutes: Int, place: String, muscles: List<String>, seed: Int): TvPlayableWorkout =
    request(
      "POST",
      "/tv/guest/play",
      org.json.JSONObject()
        .put("kind", "quick")
        .put("minutes", minutes)
        .put("place", place)
        .put("equipment", org.json.JSONArray())
        .put("muscles", org.json.JSONArray(muscles))
        .put("seed", seed)
        .toString(),
    )

  /**
   * Null optional fields are left out of the JSON entirely instead of being sent as null. The
   * OkAck reply is decoded only so that a malformed reply fails, and it is then discarded.
   */
  suspend fun logSet(token: String, kind: String, sessionId: String, entry: TvLoggedSetPayload) {
    val body = org.json.JSONObject()
      .put("kind", kind)
      .put("sessionId", sessionId)
      .put("itemId", entry.itemId)
      .put("setNumber", entry.setNumber)
    entry.reps?.let { body.put("reps", it) }
    entry.weight?.let { body.put("weight", it) }
    entry.timeSeconds?.let { body.put("timeSeconds", it) }
    request<OkAck>("POST", "/tv/play/log-set", body.toString(), token)
  }

  suspend fun finishPlay(
    token: String,
    kind: String,
    sessionId: String,
    sets: List<TvLoggedSetPayload>,
  ): TvFinishResponse {
    // Each set uses the same field layout as logSet. An empty list sends "sets": [].
    val setsArr = org.json.JSONArray()
    sets.forEach { s ->
      val o = org.json.JSONObject()
        .put("itemId", s.itemId)
        .put("setNumber", s.setNumber)
      s.reps?.let { o.put("reps", it) }
      s.weight?.let { o.put("weight", it) }
      s.timeSeconds?.let { o.put("timeSeconds", it) }
      setsArr.put(o)
    }
    val body = org.json.JSONObject()
      .put("kind", kind)
      .put("sessionId", sessionId)
      .put("sets", setsArr)
    return request("POST", "/tv/play/finish", body.toString(), token)
  }

  suspend fun videoCourse(token: String, courseId: String): TvVideoCourseDetail =
    request("GET", "/tv/video-courses/$courseId", token = token)

  suspend fun videoLesson(token: String, courseId: String, lessonId: String): TvVideoLessonDetail =
    request("GET", "/tv/video-courses/$courseId/lessons/$lessonId", token = token)

  suspend fun completeVideoLesson(token: String, courseId: String, lessonId: String) {
    request<OkAck>(
      "POST",
      "/tv/video-courses/$courseId/lessons/$lessonId/complete",
      "{}",
      token,
    )
  }

  suspend fun startLessonWorkout(
    token: String,
    courseId: String,
    lessonId: String,
  ): TvPlayableWorkout =
    request("POST", "/tv/video-courses/$courseId/lessons/$lessonId/workout", "{}", token)

  /**
   * No body is passed, so the POST branch sends "{}".
   */
  suspend fun streamToken(token: String): StreamTokenResponse = request("POST", "/tv/stream-token", token = token)

  /**
   * The default ok = true lets an empty object reply such as {} decode.
   */
  @Serializable
  private data class OkAck(val ok: Boolean = true)
}

/** Calls `<baseUrl>/api<path>` and decodes the JSON reply; a non-2xx reply throws [ApiException]. */
suspend inline fun <reified T> TvApi.tvApiRequest(
    method: String,
    path: String,
    token: String?,
    bodyJson: String?
): T = withContext(Dispatchers.IO) {
    // This builds the same request as the private helper. It relies on userAgent, jsonMedia and
    // extractError being @PublishedApi so that inlining works from outside the class.
    val url = "${baseUrl()}/api$path"
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent)
        .header("Accept", "application/json")
        .apply {
            if (!token.isNullOrBlank()) header("X-TV-Token", token)
        }
        .apply {
            when (method) {
                "POST" -> post((bodyJson ?: "{}").toRequestBody(jsonMedia))
                "GET" -> get()
                else -> method(method, bodyJson?.toRequestBody(jsonMedia))
            }
        }
        .build()
    // As in the class helper, the body text is read before the status check so that errors carry
    // the server's message.
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val msg = extractError(text, resp.code)
            throw ApiException(resp.code, msg)
        }
        json.decodeFromString<T>(text)
    }
}
