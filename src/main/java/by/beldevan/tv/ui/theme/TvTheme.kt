/*
 * Defines the app's dark Material color scheme and the TV building blocks drawn with it: a brand
 * mark, a top bar, and controls for remote-control navigation. TvButton and TvChoiceChip both
 * delegate to TvFocusableBox and pass in their own shape and colors. The box keeps focus in local
 * state, uses it to switch scale, fill and border, and hands the same flag to the content lambda
 * so callers can restyle text on focus. Scheme reaches Material components only inside
 * BeldeVanTvTheme.
 */
package by.beldevan.tv.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only these six roles are set; darkColorScheme fills every other role, such as secondary or
 * error, with its own dark defaults.
 */
private val Scheme = darkColorScheme(
  primary            = TvColors.Lime,
  onPrimary          = TvColors.LimeDark,

  background         = TvColors.Bg,
  onBackground       = TvColors.Ink,
  surface            = TvColors.Surface,
  onSurface          = TvColors.Ink,
)

@Composable
fun BeldeVanTvTheme(content: @Composable () -> Unit) {
  // Only colors are overridden, so typography and shapes stay at the Material defaults.
  MaterialTheme(colorScheme = Scheme, content = content)
}

@Composable
fun BeldeVanBrand(modifier: Modifier = Modifier) {
  Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // A 34dp rounded lime tile holding a single glyph sits before the wordmark text.
    Box(
      modifier = Modifier
        .size(34.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(TvColors.Lime),
      contentAlignment = Alignment.Center,
    ) {
      Text("1", color = TvColors.LimeDark, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.width(10.dp))
    Text(
      "1Krok TV",
      color = TvColors.Ink,
      fontSize = 22.sp,
      fontWeight = FontWeight.ExtraBold,
      letterSpacing = (-0.5).sp,
    )
  }
}

@Composable
fun TvTopBar(
  modifier: Modifier = Modifier,
  leading: @Composable RowScope.() -> Unit = {},
  trailing: @Composable RowScope.() -> Unit = {},
) {
  // SpaceBetween splits the bar into two groups: the brand plus leading content pinned to the
  // start, and trailing content pinned to the end.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(68.dp)
      .padding(horizontal = 36.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      BeldeVanBrand()
      Spacer(Modifier.width(24.dp))
      leading()
    }
    // spacedBy puts 14dp between each pair of trailing items, so callers need not add their own
    // spacers.
    Row(
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) { trailing() }
  }
}

/** The TV focus ring: a clickable, focusable surface that scales + tints on focus. */
@Composable
fun TvFocusableBox(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  shape: Shape = RoundedCornerShape(18.dp),
  containerColor: Color = TvColors.Surface,
  focusedContainerColor: Color = TvColors.SurfaceFocus,
  borderColor: Color = TvColors.Border,
  focusedBorderColor: Color = TvColors.Lime,
  borderWidth: Dp = 1.5.dp,
  focusedBorderWidth: Dp = 3.dp,
  focusScale: Float = 1.035f,
  content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
  // Focus flag set only by onFocusChanged below; it starts false and is kept across recompositions
  // by remember.
  var focused by remember { mutableStateOf(false) }
  // With the defaults, the target moves from 1.0 to 1.035 on focus and back to 1 on blur. The
  // scale is drawn rather than laid out, so the box grows without shifting its neighbors.
  val scale by animateFloatAsState(if (focused && enabled) focusScale else 1f, label = "tvScale")
  // Modifier order matters here. Scale comes first so the clip, fill and border grow together,
  // clip precedes background so the fill follows the shape, and onFocusChanged sits before
  // focusable so it observes that node's focus.
  Box(
    modifier
      .scale(scale)
      .clip(shape)
      .background(if (focused && enabled) focusedContainerColor else containerColor)
      .border(
        BorderStroke(
          if (focused && enabled) focusedBorderWidth else borderWidth,
          if (focused && enabled) focusedBorderColor else borderColor,
        ),
        shape,
      )
      .onFocusChanged { focused = it.isFocused }
      .focusable(enabled)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.TopStart,
  ) { content(focused) }
}

@Composable
fun TvButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  primary: Boolean = false,
  danger: Boolean = false,
  enabled: Boolean = true,
) {
  // If both primary and danger are true, primary wins in each of the four color choices below.
  val bg = when {
    primary -> TvColors.Lime
    danger  -> TvColors.DangerBg
    else    -> TvColors.SurfaceElevated
  }
  val fg = when {
    primary -> TvColors.LimeDark
    danger  -> TvColors.DangerText
    else    -> TvColors.Ink
  }
  val border = when {
    primary -> TvColors.Lime
    danger  -> TvColors.DangerBorder
    else    -> TvColors.Border
  }
  val focusedBg = when {
    primary -> Color(0xFFDCF68D)
    danger  -> Color(0xFF4A2520)
    else    -> TvColors.SurfaceFocus
  }
  // A disabled button dims only its resting fill to 45% alpha and its text to 50%; the border and
  // focused colors stay as they are. A primary button gets an Ink focus ring because its resting
  // border is already lime.
  TvFocusableBox(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = RoundedCornerShape(14.dp),
    containerColor = if (enabled) bg else bg.copy(alpha = 0.45f),
    focusedContainerColor = focusedBg,
    borderColor = border,
    focusedBorderColor = if (primary) TvColors.Ink else TvColors.Lime,
    focusScale = 1.05f,
  ) {
    Text(
      text = text,
      modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
      color = if (enabled) fg else fg.copy(alpha = 0.5f),
      fontSize = 18.sp,
      fontWeight = FontWeight.ExtraBold,
    )
  }
}

@Composable
fun TvChoiceChip(
  text: String,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Corner sizes clamp to half the height, so 99dp corners give a pill shape to any chip up to
  // 198dp tall.
  TvFocusableBox(
    onClick = onClick,
    modifier = modifier,
    shape = RoundedCornerShape(99.dp),
    containerColor = if (selected) TvColors.LimeTint else TvColors.Surface,
    focusedContainerColor = TvColors.Lime,
    borderColor = if (selected) TvColors.Lime else TvColors.Border,
    focusedBorderColor = TvColors.Lime,
    focusScale = 1.05f,
  ) { focused ->
    Text(
      text = text,
      modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
      color = when {
        // Focus takes precedence over selection. The focused fill is lime, so the text switches to
        // LimeDark against it, while an unfocused selected chip shows lime text on LimeTint.
        focused -> TvColors.LimeDark
        selected -> TvColors.Lime
        else -> TvColors.Ink
      },
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}

@Composable
fun TvPillBadge(
  text: String,
  modifier: Modifier = Modifier,
  background: Color = TvColors.SurfaceElevated,
  foreground: Color = TvColors.Ink,
) {
  // Unlike the controls above, the badge has no focus or click handling, and its padding comes
  // after background so the fill covers the padded area.
  Box(
    modifier = modifier
      .clip(RoundedCornerShape(99.dp))
      .background(background)
      .padding(horizontal = 14.dp, vertical = 6.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Text(text, color = foreground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
}
