/*
 * Wraps PDFBox for the stamp. Each public call loads the bytes afresh with Loader.loadPDF and
 * closes the document through use, so no state carries from one call to the next. withAnnex
 * collects (text, font, size) triples: each paragraph line first goes through printable, then is
 * cut to the page width by wrap. writeLines then lays the triples out on new pages appended to the
 * document, and the whole document is saved again.
 */
package be.telrara.stamp

import be.telrara.core.PageSize
import be.telrara.core.SignatureIntent
import be.telrara.core.i18n.Tr
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer

/** Reading, previewing and extending PDF files (PDFBox). Each call throws on bytes that are no PDF. */
object PdfFiles {
    /**
     * PDF space has 72 points per inch, so 96 DPI renders 4/3 pixels per point: a 612-point-wide
     * page becomes 816 pixels wide.
     */
    private const val PREVIEW_DPI = 96f
    private const val MARGIN_PT = 56f
    private const val TEXT_PT = 11f
    private const val TITLE_PT = 15f

    /**
     * Sizes come from each page's media box, in points, in page order.
     */
    fun pageSizes(pdf: ByteArray): List<PageSize> = Loader.loadPDF(pdf).use { doc ->
        doc.pages.map { PageSize(it.mediaBox.width, it.mediaBox.height) }
    }

    /** The page at [index], rendered for the preview. */
    fun renderPage(pdf: ByteArray, index: Int): BufferedImage = Loader.loadPDF(pdf).use { doc ->
        PDFRenderer(doc).renderImageWithDPI(index, PREVIEW_DPI)
    }

    /** Whether the file already holds a signature. */
    fun isSigned(pdf: ByteArray): Boolean = Loader.loadPDF(pdf).use { it.signatureDictionaries.isNotEmpty() }

    /**
     * The result is always 32 bytes.
     */
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The document with the ANNEXE added after its last page, in the language of [tr]: the signer,
     * the mention, the reservation type and the reservations text, wrapped to the page (and onto
     * more pages when it is long). Without reservations the bytes come back unchanged, so a signed
     * file stays signable.
     */
    fun withAnnex(pdf: ByteArray, tr: Tr, signerName: String, intent: SignatureIntent): ByteArray {
        // This returns the very array it was given, not a copy.
        if (!intent.hasReservations) return pdf
        return Loader.loadPDF(pdf).use { doc ->
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            // The annex pages take the size of the last page.
            val box = doc.getPage(doc.numberOfPages - 1).mediaBox
            // Example: a 612-point page leaves 612 − 2 × 56 = 500 points for text.
            val width = box.width - 2 * MARGIN_PT
            // The title goes through neither printable nor wrap, so its translation must fit on
            // one line and be writable in Helvetica Bold.
            val lines = mutableListOf(Triple(tr("annex.title"), bold, TITLE_PT))
            // Each line break in the text starts a new output line. An empty line wraps to one
            // empty string, which only moves the next line down.
            fun paragraph(text: String) = text.lines().forEach { line ->
                wrap(printable(line, regular), regular, width).forEach { lines += Triple(it, regular, TEXT_PT) }
            }
            paragraph(tr("annex.signer", signerName))
            paragraph(tr("annex.mention", intent.mentionText(tr)))
            intent.reservationType?.let { paragraph(tr("annex.reservation_type", tr(it.labelKey))) }
            if (intent.reservations.isNotBlank()) {
                paragraph(tr("annex.reservations"))
                paragraph(intent.reservations.trim())
            }
            // The stream starts as null, so the annex always begins on a new page.
            writeLines(doc, PDRectangle(box.width, box.height), lines)
            // The document is written out in full with save, not as an incremental update.
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    /**
     * y starts at 0, so the first line always opens a page. Each line moves down by 1.4 × its
     * size, and a new page is opened once y is below the margin. Example: on a 792-point page, y
     * starts at 736 and a 15-point title lands at 736 − 21 = 715.
     */
    private fun writeLines(doc: PDDocument, size: PDRectangle, lines: List<Triple<String, PDType1Font, Float>>) {
        var stream: PDPageContentStream? = null
        var y = 0f
        for ((text, font, pt) in lines) {
            if (stream == null || y < MARGIN_PT) {
                // Each page gets its own content stream, and the previous one is closed before the
                // next page is added.
                stream?.close()
                stream = PDPageContentStream(doc, PDPage(size).also(doc::addPage))
                y = size.height - MARGIN_PT
            }
            y -= pt * 1.4f
            stream.beginText()
            stream.setFont(font, pt)
            stream.newLineAtOffset(MARGIN_PT, y)
            stream.showText(text)
            stream.endText()
        }
        stream?.close()
    }

    /** The text with each character the font can't write replaced by `?`. */
    private fun printable(text: String, font: PDType1Font): String =
        text.replace('\t', ' ').map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")

    /**
     * A greedy word wrap. Widths come in 1/1000 em and are always scaled at TEXT_PT, whatever size
     * the line is later drawn at.
     */
    private fun wrap(text: String, font: PDType1Font, width: Float): List<String> {
        fun fits(s: String) = font.getStringWidth(s) / 1000 * TEXT_PT <= width
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(' ')) {
            val joined = if (line.isEmpty()) word else "$line $word"
            if (fits(joined)) { line = joined; continue }
            if (line.isNotEmpty()) out += line
            line = word
            // A word wider than the page is cut where it reaches the edge.
            while (!fits(line)) {
                // This takes the longest prefix that fits. At least one character must fit in
                // width, or last throws NoSuchElementException.
                val cut = (1 until line.length).last { fits(line.substring(0, it)) }
                out += line.substring(0, cut)
                line = line.substring(cut)
            }
        }
        // The unfinished line is always added, so the result is never empty: empty text gives
        // [""].
        return out + line
    }
}
