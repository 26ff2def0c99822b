package by.beldevan.tv.ui.screens

/**
 * File-private, so only declarations in this file can use it.
 */
internal enum class PlayStage { WORK, REST, DONE }
