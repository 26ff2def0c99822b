/*
 * Composes the course header row: a text column with the title, the coach and progress line and an
 * optional shortened description, plus a button that loads the continue lesson through openLesson.
 * Every value is read from courseState, which must hold a course whenever invoke runs.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvVideoCourseDetail
import by.beldevan.tv.data.TvVideoLessonDetail
import by.beldevan.tv.ui.theme.TvButton
import by.beldevan.tv.ui.theme.TvColors

import kotlinx.coroutines.CoroutineScope

// Course header item: title, progress, description and the continue/start button.
internal class VideoCourseItemContent(private val courseState: MutableState<TvVideoCourseDetail?>, private val continueFocus: FocusRequester, private val coroutineScope: CoroutineScope, private val api: TvApi, private val token: String, private val courseId: String, private val busyState: MutableState<Boolean>, private val errorState: MutableState<String?>, private val lessonState: MutableState<TvVideoLessonDetail?>) {
  @Composable
  fun invoke(
    itemScope: LazyItemScope
  ) {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(TvColors.Surface).padding(26.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      // weight(1f) gives the text column the width left over after the button, and the end padding
      // keeps 24 dp between them.
      Column(modifier = Modifier.weight(1f).padding(end = 24.dp)) {
        Text(text = courseState.value!!.title, color = TvColors.Ink, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(6.dp))
        // A coach "X" yields the prefix "X · ". A null, empty or blank coach yields no prefix.
        val coachPrefix = if (!courseState.value!!.coach.isNullOrBlank()) "${courseState.value!!.coach} · " else ""
        // With done = 3 and lessons = 10, the line reads "Пройдено 3 из 10 уроков" after any
        // prefix.
        Text(text = "${coachPrefix}Пройдено ${courseState.value!!.done} из ${courseState.value!!.lessons} уроков", color = TvColors.Lime, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        val hasDescription = !courseState.value!!.description.isNullOrBlank()
        if (hasDescription) {
          Spacer(Modifier.height(8.dp))
          // The text stops at 220 characters or three lines, whichever comes first. The !! holds
          // because hasDescription has already excluded null.
          Text(text = courseState.value!!.description!!.take(220), color = TvColors.Muted, fontSize = 16.sp, maxLines = 3)
        }
      }
      // Copying the id to a local lets the null check smart-cast it, and it fixes the id that the
      // remember key and the click lambda use.
      val continueLessonId = courseState.value!!.continueLessonId
      if (continueLessonId != null) {
        // The callback is rebuilt only when the scope, api, token, course id or lesson id changes.
        // With done > 0 the label is "continue"; otherwise it is "start course". The button is
        // disabled while busyState is true.
        TvButton(text = if (courseState.value!!.done > 0) "▶ Продолжить" else "▶ Начать курс", onClick = remember(coroutineScope, api, token, courseId, continueLessonId) { { openLesson(coroutineScope = coroutineScope, busy = busyState, error = errorState, api = api, token = token, courseId = courseId, lesson = lessonState, lessonId = continueLessonId) } }, modifier = Modifier.focusRequester(continueFocus), primary = true, enabled = !busyState.value)
      }
    }
  }
}
