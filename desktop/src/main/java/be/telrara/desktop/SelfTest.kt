/*
 * Builds a blank one-page PDF in memory, signs it through SealWorkflow with a demo key and a seal
 * registry in a new temp directory, then checks the result with PadesVerifier. Each step feeds the
 * next: the page size sets the default stamp placement, and the signed bytes are verified. Any
 * Throwable, including a failed check, is caught and becomes return value 1 with a stack trace.
 * Success prints a summary and returns 0.
 */
package be.telrara.desktop

import be.telrara.core.Mention
import be.telrara.core.Placement
import be.telrara.core.ReservationType
import be.telrara.core.SignatureIntent
import be.telrara.core.i18n.Tr
import be.telrara.signing.DemoKey
import be.telrara.signing.PadesVerifier
import be.telrara.stamp.PdfFiles

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Headless functional test: builds a demo-signed PDF in a temp directory and
 * verifies it, without any GUI. Returns 0 on success, 1 on failure. */
object SelfTest {

    fun run(): Int = try {
        val pdf = PDDocument().use { d ->
            d.addPage(PDPage())
            ByteArrayOutputStream().also { d.save(it) }.toByteArray()
        }
        // The blank page is the only page, so first() gives its size; an empty list would throw
        // and end in failure.
        val page = PdfFiles.pageSizes(pdf).first()

        val dir = Files.createTempDirectory("telrara-selftest").toFile()
        val workflow = SealWorkflow(
            SealRegistry(dir.resolve("seals.json")),
        )
        // Mention, reference and reservation are all set so each stamp layer is exercised.
        val intent = SignatureIntent(
            mention = Mention.AGREED_WITH_RESERVATIONS,
            customText = "Autotest",
            reservationType = ReservationType.CLAUSE_REFUSAL,
        )
        val out = workflow.sign(
            SealWorkflow.Input(
                documentName = "selftest.pdf",
                pdf = pdf,
                intent = intent,
                rect = Placement.defaultFor(pageIndex = 0, page = page, scale = 1f),
                drawing = null,
                verificationBase = "https://registry.example",
                tr = Tr("fr"),
            ),
            keySource = DemoKey(),
        )

        // single() throws unless exactly one signature is reported, so a missing or extra
        // signature fails the test.
        val check = PadesVerifier.verify(out.signedPdf).single()
        check(check.intact) { "signature not intact" }
        check(!check.trusted) { "demo certificate must never be presented as recognised" }
        // Any exception thrown here also makes run return 1.
        QualifiedTimestamp.source()

        dir.deleteRecursively()
        println("SELF-TEST OK: seal ${out.record.sealId}, ${out.signedPdf.size} bytes, signer ${check.signerName}")
        0
    } catch (t: Throwable) {
        System.err.println("SELF-TEST FAILED: $t")
        t.printStackTrace()
        1
    }
}
