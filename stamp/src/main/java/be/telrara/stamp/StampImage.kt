/*
 * Draws the visible stamp into a bitmap that is sized from Placement's base points × 3 pixels ×
 * scale. The steps run in order: white ground, the QR square at the left, the lines in ink at the
 * largest font that fits, then the frame. For a demonstration stamp, a translucent rotated "DEMO"
 * is drawn last so it lies over the text. png encodes the result.
 */
package be.telrara.stamp

import be.telrara.core.Placement
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/** The visible stamp: the QR code on the left, the lines beside it, in the stamp's proportions. */
object StampImage {
    /** Pixels per point at scale 1, enough for print. */
    private const val PX_PER_PT = 3f
    private val INK = Color(0x1A, 0x23, 0x7E)
    private val DEMO = Color(0xC6, 0x28, 0x28)

    /**
     * Drawn larger for a larger [scale]. A [demonstration] stamp gets a red frame and a "DEMO"
     * mark across it.
     */
    fun render(qr: BufferedImage, lines: List<String>, scale: Float = 1f, demonstration: Boolean = false): BufferedImage {
        // Doubling scale doubles both sides, apart from rounding.
        val w = (Placement.BASE_WIDTH_PT * PX_PER_PT * scale).roundToInt()
        val h = (Placement.BASE_HEIGHT_PT * PX_PER_PT * scale).roundToInt()
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        // Integer division. Example: h = 240 gives pad = 15.
        val pad = h / 16
        // The code is a square of side h − 2 × pad, for example 210 from 15 to 225, which leaves a
        // gap of one pad before the text at x = h.
        g.drawImage(qr, pad, pad, h - 2 * pad, h - 2 * pad, null)

        // The largest font at which every line fits beside the code.
        val textX = h
        val textWidth = w - textX - pad
        // Each line gets an equal share of the inner height. The coercion keeps an empty list from
        // dividing by zero.
        val lineHeight = (h - 2 * pad).toFloat() / lines.size.coerceAtLeast(1)
        // Starts at 80 % of the line height and shrinks by 8 % per step. Once the size reaches 4
        // or less, it stops shrinking even if a line is still too wide.
        var font = Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(lineHeight * 0.8f)
        while (font.size2D > 4 && lines.any { g.getFontMetrics(font).stringWidth(it) > textWidth }) {
            font = font.deriveFont(font.size2D * 0.92f)
        }
        g.font = font
        g.color = INK
        // The baseline sits at 0.8 of each line's slot.
        lines.forEachIndexed { i, line -> g.drawString(line, textX, (pad + lineHeight * (i + 0.8f)).roundToInt()) }

        // The stroke is h/60 thick, at least 2 pixels. It is centred on the rectangle's edge, so
        // offsetting by half the stroke keeps all of it inside the image.
        val frame = (h / 60).coerceAtLeast(2)
        g.stroke = BasicStroke(frame.toFloat())
        g.color = if (demonstration) DEMO else INK
        g.drawRect(frame / 2, frame / 2, w - frame, h - frame)
        if (demonstration) {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f)
            // Over the lines only, so that the code keeps its contrast.
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(h * 0.38f)
            val centre = textX + textWidth / 2
            // −0.25 radians, about 14°, turns the mark counterclockwise about the middle of the
            // text area.
            g.rotate(-0.25, centre.toDouble(), h / 2.0)
            val mark = "DEMO"
            // Centred horizontally by half the string width. Dropping the baseline a third of the
            // ascent below the middle roughly centres it vertically.
            g.drawString(mark, centre - g.fontMetrics.stringWidth(mark) / 2, h / 2 + g.fontMetrics.ascent / 3)
        }
        g.dispose()
        return image
    }

    fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
