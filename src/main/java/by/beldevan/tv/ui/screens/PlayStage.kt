/*
 * Three stages in ordinal order: WORK, then REST, then DONE.
 */
package by.beldevan.tv.ui.screens

internal enum class PlayStage { WORK, REST, DONE }
