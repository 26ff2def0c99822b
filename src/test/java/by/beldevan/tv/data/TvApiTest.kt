/*
 * Checks TvApi's errors. A 404 from the stub's pair poll becomes an ApiException carrying the
 * status and message. extractError joins a message array with ", " and falls back to "Ошибка N"
 * when the message is blank, the field is another one, or the body is not JSON.
 */
package by.beldevan.tv.data

import by.beldevan.tv.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** TvApi's errors: a non-2xx reply throws ApiException with the server's message, else "Ошибка N". */
class TvApiTest : AppTest() {
    @Test
    fun errorReplyGivesStatusAndMessage() {
        val api = TvApi({ "host-one.example" }, "test")
        val e = runCatching { runBlocking { api.pollPair("nope", "s") } }.exceptionOrNull() as ApiException
        assertEquals(404, e.status)
        assertEquals("Пара не найдена", e.message)

        assertEquals("a, b", api.extractError("""{"message":["a","b"]}""", 400))
        assertEquals("Ошибка 400", api.extractError("""{"message":" "}""", 400))
        assertEquals("Ошибка 401", api.extractError("""{"error":"x"}""", 401))
        assertEquals("Ошибка 502", api.extractError("<html>bad gateway</html>", 502))
    }
}
