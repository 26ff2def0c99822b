package by.beldevan.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Calls `<baseUrl>/api<path>` and decodes the JSON reply; a non-2xx reply throws [ApiException]. */
suspend inline fun <reified T> TvApi.tvApiRequest2(
    method: String,
    path: String,
    token: String?,
    bodyJson: String?
): T = withContext(Dispatchers.IO) {
    val url = "${baseUrl()}/api$path"
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent)
        .header("Accept", "application/json")
        .apply {
            // A null or blank token sends no X-TV-Token header.
            if (!token.isNullOrBlank()) header("X-TV-Token", token)
        }
        .apply {
            // POST must carry a body, so a null body is sent as an empty JSON object.
            when (method) {
                "POST" -> post((bodyJson ?: "{}").toRequestBody(jsonMedia))
                "GET" -> get()
                else -> method(method, bodyJson?.toRequestBody(jsonMedia))
            }
        }
        .build()
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is read first so a failed reply's text can supply the error message.
        if (!resp.isSuccessful) {
            val msg = extractError(text, resp.code)
            throw ApiException(resp.code, msg)
        }
        json.decodeFromString<T>(text)
    }
}
