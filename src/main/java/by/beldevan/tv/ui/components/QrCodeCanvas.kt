/*
 * Paints a square module grid inside a clipped white box; the Canvas draws only dark cells, so
 * light cells show the white background.
 */
package by.beldevan.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a QR matrix given as text rows on a white rounded box.
 * A '#' or '1' in a row marks a dark module.
 */
@Composable
fun QrCodeCanvas(
    rows: List<String>,
    boxSize: Dp = 220.dp,
    modifier: Modifier = Modifier
) {
    // Padding follows background, so a white margin surrounds the canvas; the default 220dp leaves
    // 192dp to draw in.
    Box(
        modifier = modifier
            .size(boxSize)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val total = rows.size
            // An empty row list draws nothing, which also avoids dividing by zero below.
            if (total <= 0) return@Canvas
            // Cell size comes from the shorter side and the row count, e.g. a 192-pixel canvas
            // with 21 rows gives cells about 9.14 pixels wide.
            val cell = size.minDimension / total.toFloat()
            for (y in rows.indices) {
                val row = rows[y]
                for (x in row.indices) {
                    if (row[x] == '#' || row[x] == '1') {
                        // The extra half pixel makes neighbouring squares overlap slightly, so
                        // fractional cell sizes leave no hairline gaps.
                        drawRect(
                            color = Color(0xFF0F120E),
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.5f, cell + 0.5f)
                        )
                    }
                }
            }
        }
    }
}
