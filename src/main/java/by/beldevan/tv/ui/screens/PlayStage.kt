package by.beldevan.tv.ui.screens

/**
 * File-private, so only declarations in this file can use it.
 */
private enum class PlayStage { WORK, REST, DONE }
