/*
 * Two tests build all their inputs in memory. The first runs a blank one-page PDF through every
 * PdfFiles call, including the annex and a check for a signature. The second decodes the QR code
 * after a drawing covers its middle, and checks that the stamp's size follows scale.
 */
package be.telrara.stamp

import be.telrara.core.Mention
import be.telrara.core.PageSize
import be.telrara.core.ReservationType
import be.telrara.core.SignatureIntent
import be.telrara.core.i18n.Tr
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StampTest {
    @Test
    fun aPdfIsMeasuredPreviewedAnnexedAndSeenSigned() {
        // PDPage() defaults to US Letter, 612 × 792 points, hence the expected size.
        val pdf = PDDocument().use { d -> d.addPage(PDPage()); ByteArrayOutputStream().also(d::save).toByteArray() }
        assertEquals(listOf(PageSize(612f, 792f)), PdfFiles.pageSizes(pdf))
        // 612 × 96/72 = 816 pixels.
        assertEquals(816, PdfFiles.renderPage(pdf, 0).width)
        val tr = Tr("en")
        // No reservations, so the exact same bytes must come back.
        assertContentEquals(pdf, PdfFiles.withAnnex(pdf, tr, "Jan Peeters", SignatureIntent(Mention.AGREED, "ref")))
        // Sixty repeats force the text to wrap over several lines. "Ω" is outside Helvetica's
        // encoding and must come out as "?".
        val reserved = SignatureIntent(Mention.AGREED_WITH_RESERVATIONS, "", "Clause 4 is refused. ".repeat(60) + "Ω", ReservationType.CLAUSE_REFUSAL)
        val annexed = PdfFiles.withAnnex(pdf, tr, "Jan Peeters", reserved)
        // The annex must still fit on one added page.
        assertEquals(2, PdfFiles.pageSizes(annexed).size)
        // Starting at page 2 reads only the annex.
        val text = Loader.loadPDF(annexed).use { d -> PDFTextStripper().apply { startPage = 2 }.getText(d) }
        // These phrases must match the English texts that Tr gives for the annex keys and labels.
        listOf("ANNEX", "Signer: Jan Peeters", "with reservations", "refusal of a clause", "Clause 4 is refused.", "?").forEach {
            assertTrue(it in text, it)
        }
        assertFalse(PdfFiles.isSigned(annexed))
        // isSigned only looks for signature dictionaries, so the signed content is never checked
        // here.
        val signed = Loader.loadPDF(pdf).use { d ->
            d.addSignature(PDSignature().apply { setFilter(PDSignature.FILTER_ADOBE_PPKLITE); setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED) }) { ByteArray(64) }
            ByteArrayOutputStream().also(d::saveIncremental).toByteArray()
        }
        assertTrue(PdfFiles.isSigned(signed))
        assertTrue(runCatching { PdfFiles.pageSizes("no pdf".toByteArray()) }.isFailure)
    }

    @Test
    fun theQrCodeWithADrawingStillReadsAsItsUrl() {
        val url = "https://seal-registry.example/v/AAAQEAYEAUDA-7777777777777777"
        val drawing = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color(0x8B0000); fillRect(0, 0, 60, 90) }.dispose()
        }
        val qr = ArmorialQrImage.render(url, drawing)
        // The centre pixel must carry the drawing's colour. The mask drops the alpha byte that
        // getRGB returns.
        assertEquals(0x8B0000, qr.getRGB(qr.width / 2, qr.height / 2) and 0xFFFFFF)
        // Decoding through the covered middle shows that level H error correction makes up for the
        // hidden modules.
        val read = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(qr))))
        assertEquals(url, read.text)
        val stamp = StampImage.render(qr, listOf("Signed by Jan Peeters"), scale = 2f, demonstration = true)
        // Scale 2 doubles the width. The demonstration mark and the text do not change the size.
        assertEquals(2 * StampImage.render(qr, listOf("x")).width, stamp.width)
    }
}
