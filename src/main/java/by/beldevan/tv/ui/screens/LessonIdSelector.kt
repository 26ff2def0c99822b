/*
 * Function object that returns a lesson summary's id, typed as Any?.
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoLessonSummary

internal object LessonIdSelector : Function1<TvVideoLessonSummary, Any?> {
  override fun invoke(it: TvVideoLessonSummary): Any? = it.id
}
