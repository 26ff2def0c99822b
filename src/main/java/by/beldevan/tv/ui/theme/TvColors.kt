/*
 * Holds the fixed color palette for the TV screens in one object, so every screen reads the same
 * Color values by name.
 */
package by.beldevan.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра TV-интерфейса. */
object TvColors {
    /**
     * Each literal is 0xAARRGGBB with alpha FF, so every color here is fully opaque.
     */
    val Bg = Color(0xFF0F120E)
    val Surface = Color(0xFF1C211B)
    val SurfaceElevated = Color(0xFF232A21)
    val SurfaceFocus = Color(0xFF293326)
    val Border = Color(0xFF313A2E)
    val Lime = Color(0xFFC9E870)
    val LimeDark = Color(0xFF18230A)
    val LimeTint = Color(0xFF2B3824)
    val Ink = Color(0xFFF7F8F5)
    val Muted = Color(0xFFB8C0B4)
    val MutedDark = Color(0xFF8A9387)
    val DangerBg = Color(0xFF331C19)
    val DangerBorder = Color(0xFF66322B)
    val DangerText = Color(0xFFF5B8A8)
    val WarnBg = Color(0xFF3A2A10)
    val WarnText = Color(0xFFF5D9A8)
}
