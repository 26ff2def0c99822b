/*
 * Fills a lazy row with one focusable card per lesson of a video module, keyed by lesson id. Each
 * card shows a status line chosen from the lesson state, then the title and an optional workout
 * note. Clicking an unlocked card while nothing is loading launches a coroutine that fetches the
 * lesson detail through the API. It writes either that detail or the failure message into the
 * shared states. The busy state is shared by every card, so while one fetch runs, clicks on all
 * cards are ignored.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoLessonDetail
import by.beldevan.tv.data.TvVideoLessonSummary
import by.beldevan.tv.data.TvVideoModule
import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.TvFocusableBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The busy, error and lesson states belong to the caller; this class only writes them.
 */
internal class LessonsRowContent(
  private val mod: TvVideoModule,
  private val scope: CoroutineScope,
  private val api: TvApi,
  private val token: String,
  private val courseId: String,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val lesson: MutableState<TvVideoLessonDetail?>,
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyRow: LazyListScope) {
    val lessons = mod.lessons
    val keyOf: (TvVideoLessonSummary) -> Any = { it.id }
    // Item keys come from lesson ids, so ids must be unique within the module; every item gets the
    // same null content type.
    lazyRow.items(
      count = lessons.size,
      key = ItemKeyLambda(keyOf, lessons),
      contentType = ItemContentTypeLambda(NullItemLambda, lessons),
    ) { index ->
              val l = lessons[index]
              val locked = l.state == "locked"
              TvFocusableBox(
                  onClick = {
                      if (locked || busy.value) return@TvFocusableBox
                      scope.launch {
                          error.value = null
                          busy.value = true
                          runCatching {
                              api.videoLesson(token, courseId, l.id)
                          }.onSuccess { d ->
                              lesson.value = d
                          }.onFailure { error.value = it.message }
                          // Reached after both success and failure, since runCatching captures any
                          // exception thrown by the call.
                          busy.value = false
                      }
                  },
                  modifier = Modifier.width(280.dp).height(126.dp),
                  enabled = !locked && !busy.value,
                  shape = RoundedCornerShape(18.dp),
                  borderColor = if (l.state == "done") Color(0xFF4F6B3A) else TvColors.Border,
              ) { focused ->
                  Column(
                      modifier = Modifier.fillMaxSize().padding(18.dp),
                      verticalArrangement = Arrangement.SpaceBetween,
                  ) {
                      // Locked lessons show their opening date when one is known
                      val status = when {
                          // Done takes priority over locked; a locked lesson whose opening date is
                          // null or blank shows the closed label without a date.
                          l.state == "done" -> "✓ Пройден"
                          locked -> l.opensOn?.takeIf { it.isNotBlank() }?.let { "🔒 $it" } ?: "🔒 Закрыт"
                          l.hasVideo -> "▶ Видеоурок"
                          else -> "Открыть урок"
                      }
                      // Locked cards show the status in the muted color, and all other cards in
                      // lime.
                      Text(status, color = if (locked) TvColors.Muted else TvColors.Lime, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                      Text(l.title, color = TvColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                      if (l.hasWorkout) Text("\uD83C\uDFCB\uFE0F С тренировкой", color = TvColors.Muted, fontSize = 13.sp)
                  }
              }
          }
  }
}
