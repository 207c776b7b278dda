/*
 * Draws the small icons used on settings rows with Compose: GlyphBadge builds a tinted rounded
 * square and centers a Canvas in it, and the Canvas calls drawSettingsGlyph for the requested
 * SettingsGlyph. Each icon is described in coordinates of a 24-unit design grid. Local helpers map
 * those coordinates to canvas pixels with one shared scale and offset, so every shape keeps its
 * proportions at any iconSize. Stroke widths are also multiples of the scale, so line weight grows
 * with the icon.
 */
package io.github.rennenex.jmcomic3adblock

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

@Composable
fun GlyphBadge(
    glyph: SettingsGlyph,
    tint: Color,
    modifier: Modifier = Modifier,
    badgeSize: Dp = 34.dp,
    iconSize: Dp = 20.dp
) {
    // The corner radius is 28% of badgeSize, so the default 34.dp badge gets 9.52.dp corners. The
    // background is the tint at 14% alpha, which keeps the icon, drawn at full tint, readable
    // against it.
    Box(
        modifier = modifier
            .size(badgeSize)
            .clip(RoundedCornerShape((badgeSize.value * 0.28f).dp))
            .background(tint.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        // The Canvas has a fixed iconSize inside the badge. With the defaults, 20.dp inside 34.dp
        // leaves a 7.dp margin on each side, and the glyph is scaled to fit whatever size is
        // given.
        Canvas(modifier = Modifier.size(iconSize)) {
            drawSettingsGlyph(glyph, tint)
        }
    }
}

private fun DrawScope.drawSettingsGlyph(glyph: SettingsGlyph, color: Color) {
    // Glyphs are designed on a 24x24 grid, scaled and centered in the canvas.
    val scale = min(size.width, size.height) / 24f
    // The offsets center the square grid when the canvas is not square. A 40x20 canvas gives scale
    // 20/24, a grid width of 20, dx = 10 and dy = 0.
    val dx = (size.width - 24f * scale) / 2f
    val dy = (size.height - 24f * scale) / 2f
    // The stroke is 1.7 grid units wide. A 48-pixel canvas has scale 2, so its strokes are 3.4
    // pixels wide.
    val stroke = scale * 1.7f

    // Every helper below passes its grid point through p. At scale 2 with no offset, p(12, 12)
    // becomes (24, 24), the canvas center.
    fun p(x: Float, y: Float) = Offset(dx + x * scale, dy + y * scale)
    // These wrappers convert grid points before calling the Path API, so every glyph body can be
    // written in grid units only. Sizes and radii do not go through p and are multiplied by scale
    // directly.
    fun moveTo(path: Path, x: Float, y: Float) {
        val point = p(x, y)
        path.moveTo(point.x, point.y)
    }
    fun lineTo(path: Path, x: Float, y: Float) {
        val point = p(x, y)
        path.lineTo(point.x, point.y)
    }
    fun cubicTo(path: Path, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        val control1 = p(x1, y1)
        val control2 = p(x2, y2)
        val end = p(x3, y3)
        path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
    }
    fun quadTo(path: Path, x1: Float, y1: Float, x2: Float, y2: Float) {
        val control = p(x1, y1)
        val end = p(x2, y2)
        path.quadraticTo(control.x, control.y, end.x, end.y)
    }

    when (glyph) {
        // The outline has two straight sides, then two cubic curves that meet at the bottom point
        // (12, 21). The check mark is a separate open path, so close is never called on it.
        SettingsGlyph.Shield -> {
            val outline = Path()
            moveTo(outline, 12f, 3f)
            lineTo(outline, 20f, 6.3f)
            lineTo(outline, 20f, 11.3f)
            cubicTo(outline, 20f, 16.4f, 16.4f, 19.6f, 12f, 21f)
            cubicTo(outline, 7.6f, 19.6f, 4f, 16.4f, 4f, 11.3f)
            lineTo(outline, 4f, 6.3f)
            // close adds the last edge, from (4, 6.3) back to the top point (12, 3).
            outline.close()
            drawPath(outline, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            val check = Path()
            moveTo(check, 8.5f, 11.9f)
            lineTo(check, 11f, 14.3f)
            lineTo(check, 15.8f, 9.4f)
            drawPath(check, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        SettingsGlyph.Play -> {
            // The body runs from y 2.8 to 21.2, that is 2.8 plus 18.4.
            drawRoundRect(
                color = color,
                topLeft = p(5f, 2.8f),
                size = Size(14f * scale, 18.4f * scale),
                cornerRadius = CornerRadius(2.8f * scale, 2.8f * scale),
                style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            val triangle = Path()
            moveTo(triangle, 10.2f, 8.4f)
            lineTo(triangle, 10.2f, 15.6f)
            lineTo(triangle, 15.4f, 12f)
            triangle.close()
            drawPath(triangle, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // This short bar at y 19 is drawn 1.5 units wide, thinner than the outline.
            drawLine(
                color = color,
                start = p(9.8f, 19f),
                end = p(14.2f, 19f),
                strokeWidth = scale * 1.5f,
                cap = StrokeCap.Round
            )
        }
        // Each bar is 5.2 units tall and starts where the one above ends: 4.2 + 5.2 = 9.4, and 9.4
        // + 5.2 = 14.6. Their strokes therefore overlap. The middle bar is wider and spans x 2.6
        // to 21.4.
        SettingsGlyph.Layers -> {
            drawRoundRect(color, p(4f, 4.2f), Size(16f * scale, 5.2f * scale), CornerRadius(2.1f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawRoundRect(color, p(2.6f, 9.4f), Size(18.8f * scale, 5.2f * scale), CornerRadius(2.1f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawRoundRect(color, p(4f, 14.6f), Size(16f * scale, 5.2f * scale), CornerRadius(2.1f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        SettingsGlyph.Popup -> {
            drawRoundRect(color, p(3f, 4f), Size(18f * scale, 16f * scale), CornerRadius(3f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // This divider is drawn with drawLine's default butt cap, so its ends stop at x 3 and
            // 21 and do not poke past the frame.
            drawLine(color, p(3f, 9f), p(21f, 9f), strokeWidth = scale * 1.4f)
            drawCircle(color, radius = scale * 0.8f, center = p(6.2f, 6.5f))
            drawLine(color, p(7f, 13.4f), p(17f, 13.4f), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
            drawLine(color, p(7f, 16.4f), p(14f, 16.4f), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
        }
        // The roof is an open two-segment path. The walls and the floor are separate lines, and a
        // small rounded rectangle forms the door.
        SettingsGlyph.Home -> {
            val roof = Path()
            moveTo(roof, 3.5f, 11f)
            lineTo(roof, 12f, 3.7f)
            lineTo(roof, 20.5f, 11f)
            drawPath(roof, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawLine(color, p(5.7f, 9.8f), p(5.7f, 20f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(color, p(18.3f, 9.8f), p(18.3f, 20f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(color, p(5.7f, 20f), p(18.3f, 20f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawRoundRect(color, p(10f, 14f), Size(4f * scale, 6f * scale), CornerRadius(1.1f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Three rows at y 6, 12 and 18 each get a bullet dot and a line that starts 3 units to the
        // right of the dot's center.
        SettingsGlyph.Feed -> {
            listOf(6f, 12f, 18f).forEach { y ->
                drawCircle(color, radius = scale * 0.9f, center = p(4.2f, y))
                drawLine(color, p(7.2f, y), p(20f, y), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
            }
        }
        SettingsGlyph.Sparkle -> {
            // The star has four points at distance r from (cx, cy). Each quadratic control point
            // sits only 0.22r out from the center on the diagonal, so the edges bend inward.
            fun sparkle(cx: Float, cy: Float, r: Float) = Path().apply {
                moveTo(this, cx, cy - r)
                quadTo(this, cx + r * 0.22f, cy - r * 0.22f, cx + r, cy)
                quadTo(this, cx + r * 0.22f, cy + r * 0.22f, cx, cy + r)
                quadTo(this, cx - r * 0.22f, cy + r * 0.22f, cx - r, cy)
                quadTo(this, cx - r * 0.22f, cy - r * 0.22f, cx, cy - r)
                close()
            }
            drawPath(sparkle(11.2f, 11.4f, 8.2f), color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // No style is given here, so drawPath uses its default fill. The small star comes out
            // solid, while the large one is only outlined.
            drawPath(sparkle(19f, 18.6f, 3.1f), color)
        }
        // Angles run clockwise from the positive x axis. The arc starts at 45 degrees and ends at
        // 330 degrees, leaving a 75-degree gap on the right. At 330 degrees the arc ends near
        // (18.9, 8), close to the arrowhead drawn next.
        SettingsGlyph.Update -> {
            drawArc(
                color = color,
                startAngle = 45f,
                sweepAngle = 285f,
                useCenter = false,
                topLeft = p(4f, 4f),
                size = Size(16f * scale, 16f * scale),
                style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // The two strokes meet at (18.2, 7.1) to form the arrowhead.
            drawLine(color, p(17.2f, 3.4f), p(18.2f, 7.1f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(color, p(18.2f, 7.1f), p(14.5f, 7.8f), strokeWidth = stroke, cap = StrokeCap.Round)
        }
        // One Path holds two subpaths. The closed page outline is followed by an open fold line,
        // started by a new moveTo, from (14, 3) down to (14, 8) and across to (19, 8).
        SettingsGlyph.File -> {
            val page = Path()
            moveTo(page, 6f, 3f)
            lineTo(page, 14f, 3f)
            lineTo(page, 19f, 8f)
            lineTo(page, 19f, 21f)
            lineTo(page, 6f, 21f)
            page.close()
            moveTo(page, 14f, 3f)
            lineTo(page, 14f, 8f)
            lineTo(page, 19f, 8f)
            drawPath(page, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawLine(color, p(9f, 12.5f), p(16f, 12.5f), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
            drawLine(color, p(9f, 16f), p(14f, 16f), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
        }
        SettingsGlyph.Lock -> {
            drawRoundRect(color, p(5f, 10f), Size(14f * scale, 11f * scale), CornerRadius(2.4f * scale), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The shackle is the top half of an 8x10 oval, so its ends sit at y 9, one unit above
            // the body. Each stroke reaches 0.85 units past its center line, so the two strokes
            // touch.
            drawArc(
                color = color,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = p(8f, 4f),
                size = Size(8f * scale, 10f * scale),
                style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // The keyhole is a dot at y 14.7 with a slot running from 15.5 to 17.5.
            drawCircle(color, radius = scale * 0.9f, center = p(12f, 14.7f))
            drawLine(color, p(12f, 15.5f), p(12f, 17.5f), strokeWidth = scale * 1.5f, cap = StrokeCap.Round)
        }
        SettingsGlyph.Info -> {
            // The ring's radius is 9, so it spans 3 to 21 on both axes. The dot sits above the
            // stem, like an i.
            drawCircle(color, radius = scale * 9f, center = p(12f, 12f), style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawCircle(color, radius = scale * 0.9f, center = p(12f, 8.1f))
            drawLine(color, p(12f, 11f), p(12f, 16.5f), strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}
