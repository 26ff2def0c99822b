/*
 * Disposal result that does nothing, for effects needing no cleanup.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
