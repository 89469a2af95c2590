/*
 * Encodes a URL as a QR code at error correction level H and, when a drawing is given, pastes it
 * scaled and centred into a white square in the middle. DRAWING_SHARE is a fraction of the side,
 * so the covered area is 0.22 × 0.22 ≈ 4.8 % of the image, plus the 4-pixel white border.
 */
package be.telrara.stamp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

/**
 * The seal's QR code with the signer's armorial drawing on its middle. The code uses the highest
 * error correction, and the drawing covers about 5 % of it, so that it still reads.
 */
object ArmorialQrImage {
    private const val SIZE = 480
    private const val DRAWING_SHARE = 0.22

    fun render(url: String, drawing: BufferedImage?): BufferedImage {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 2)
        // QRCodeWriter scales the modules into at least SIZE × SIZE pixels, so the image is
        // normally 480 × 480, with a quiet zone of two modules.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, SIZE, SIZE, hints)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // A true bit is a dark module.
            image.setRGB(x, y, if (matrix[x, y]) Color.BLACK.rgb else Color.WHITE.rgb)
        }
        if (drawing != null) {
            // Example: 480 × 0.22 = 105.6, rounded to a 106-pixel square.
            val side = (image.width * DRAWING_SHARE).roundToInt()
            // The drawing keeps its proportions inside a white square.
            val ratio = minOf(side.toDouble() / drawing.width, side.toDouble() / drawing.height)
            val w = (drawing.width * ratio).roundToInt()
            val h = (drawing.height * ratio).roundToInt()
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.color = Color.WHITE
            // The square reaches 4 pixels past the drawing's box on each side, (480 − 106)/2 − 4 =
            // 183 to 183 + 114. This clears the modules around a narrow drawing, so no code
            // fragments show beside it.
            g.fillRect((image.width - side) / 2 - 4, (image.height - side) / 2 - 4, side + 8, side + 8)
            g.drawImage(drawing, (image.width - w) / 2, (image.height - h) / 2, w, h, null)
            g.dispose()
        }
        return image
    }
}
