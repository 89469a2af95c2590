/*
 * Drives a SealController, built by the shared fixtures, through opening, signing, verifying,
 * moving the stamp by keyboard and answering the PIN dialog. It also calls SealWorkflow and
 * SigningErrors directly to check their refusals and message keys. Controller work runs on other
 * threads, so any test that starts signing or verifying polls with awaitUntil before it reads
 * state. Each test gets a fresh temporary directory that holds the opened contract, the signed
 * outputs and the seals.json registry.
 */
package be.telrara.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import be.telrara.core.Mention
import be.telrara.core.Placement
import be.telrara.core.ReservationType
import be.telrara.core.SignatureIntent
import be.telrara.core.StampPosition
import be.telrara.core.StampRect
import be.telrara.core.i18n.Tr
import be.telrara.desktop.ui.moveStampOnArrow
import be.telrara.desktop.ui.pinDialogCancel
import be.telrara.desktop.ui.pinDialogConfirm
import be.telrara.signing.DemoKey
import be.telrara.signing.PadesVerifier
import be.telrara.signing.PinCancelledException
import be.telrara.stamp.PdfFiles
import eu.europa.esig.dss.model.DSSException
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.security.auth.login.LoginException
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopTest {
    /**
     * JUnit injects a new empty directory for each test, so registry files never carry over
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun theSelfTestPasses() {
        // The test expects the self-test to return zero.
        assertEquals(0, SelfTest.run())
    }

    @Test
    fun openingShowsTheLastPageAndAnUnreadableFileKeepsTheDocument() {
        // With two pages the controller opens on index 1, the last page, and places the default
        // stamp there.
        val c = controller(dir).opened(dir, pages = 2)
        assertEquals(1, c.pageIndex)
        assertEquals(Placement.defaultFor(1, c.pages[1], 1f), c.stampRect)
        assertEquals(816, c.pagePreview!!.width)
        assertEquals("Page 2 of 2", c.pageDescription())
        // A failed open only sets the error; the name and pages from the earlier successful open
        // stay in place.
        c.openDocument(File(dir, "notes.pdf").also { it.writeText("not a PDF") })
        assertEquals("“notes.pdf” cannot be read as a PDF.", c.error)
        assertEquals("contract.pdf", c.documentName)
        assertEquals(2, c.pages.size)
    }

    @Test
    fun signingWritesTheFileRecordsTheSealAndChecksIt() {
        val c = controller(dir).opened(dir)
        var suggested: String? = null
        // Returning null from the target callback gives no file, so nothing is signed: busy stays
        // false, there is no result and no registry file is written.
        c.sign { suggested = it; null }
        // The suggested name is the document's base name with "-sealed" added.
        assertEquals("contract-sealed.pdf", suggested)
        assertFalse(c.busy)
        assertNull(c.lastResult)
        assertFalse(File(dir, "seals.json").exists())

        val signed = c.signInto(dir)!!
        assertNull(c.error)
        val sealId = c.lastResult!!.record.sealId
        // A new SealRegistry reads seals.json from disk, so this passes only if the record was
        // persisted and not just kept in memory.
        val record = SealRegistry(File(dir, "seals.json")).find(sealId)!!
        // The controller defaults to the demo key, so the record carries the demo flag.
        assertTrue(record.demo)
        // The record keeps the QR target whole, its access key included.
        assertEquals("https://seal-registry.example/v/$sealId-${c.lastResult!!.accessKey}", record.verificationUrl)
        with(c.checks!!.single()) {
            assertTrue(intact)
            assertEquals("Démo Telrara", signerName)
        }
        // Publishing was never enabled on this controller, so no publish message is set.
        assertNull(c.publishMessage)

        // Verifying the written file, then one that is no PDF.
        val reader = controller(dir)
        // A separate controller verifies the file, so nothing left from signing can make the check
        // pass.
        reader.verify(signed)
        awaitUntil("verified") { reader.checks != null }
        assertEquals("Read and approved", reader.checks!!.single().reason)
        // A file that is not a PDF sets the error and leaves checks null rather than empty.
        reader.verify(File(dir, "seals.json"))
        awaitUntil("refused") { reader.error != null }
        assertNull(reader.checks)
    }

    @Test
    fun theWorkflowRefusesAnAnnexOnASignedPdfAndAStampOffItsPages() {
        // The workflow is used on its own here, with no controller or threads, so refusals surface
        // as thrown Refused exceptions.
        val workflow = SealWorkflow(SealRegistry(File(dir, "seals.json")))
        val plain = pdf()
        val page = PdfFiles.pageSizes(plain)[0]
        val rect = Placement.defaultFor(0, page, 1f)
        // Only the bytes, intent and rect vary; the file name, registry base and English
        // translation are fixed.
        fun input(bytes: ByteArray, intent: SignatureIntent, at: StampRect = rect) =
            SealWorkflow.Input("c.pdf", bytes, intent, at, null, "https://registry.example", Tr("en"))
        val agreed = SignatureIntent(Mention.AGREED)
        val signed = workflow.sign(input(plain, agreed), DemoKey()).signedPdf
        val reserved = SignatureIntent(Mention.AGREED_WITH_RESERVATIONS, reservationType = ReservationType.CLAUSE_REFUSAL)
        // An intent with reservations on a PDF that already holds a signature is refused with the
        // annex key.
        val annex = assertFailsWith<SealWorkflow.Refused> { workflow.sign(input(signed, reserved), DemoKey()) }
        assertEquals("problem.annex_on_signed_pdf", annex.messageKey)
        // Page index 1 does not exist in a one-page PDF, yet this is reported under the same
        // overlap key as a real overlap.
        val offPage = assertFailsWith<SealWorkflow.Refused> { workflow.sign(input(plain, agreed, rect.copy(pageIndex = 1)), DemoKey()) }
        assertEquals("problem.stamp_overlaps", offPage.messageKey)
        // The same place again overlaps the first seal; without reservations, another place takes a second one.
        val overlap = assertFailsWith<SealWorkflow.Refused> { workflow.sign(input(signed, agreed), DemoKey()) }
        assertEquals("problem.stamp_overlaps", overlap.messageKey)
        val second = input(signed, agreed, Placement.atPosition(0, page, 1f, StampPosition.TOP_LEFT))
        // The second seal at the top-left corner is accepted, and verifying its output finds both
        // signatures.
        assertEquals(2, PadesVerifier.verify(workflow.sign(second, DemoKey()).signedPdf).size)
    }

    @Test
    fun signingErrorsAreNamedFromTheirCauses() {
        fun key(e: Throwable) = SigningErrors.messageKey(e)
        // The marker text sits two causes deep, so the lookup has to walk the cause chain and not
        // only the top message.
        assertEquals("error.pin_incorrect", key(DSSException("keys", IOException("load", Exception("CKR_PIN_INCORRECT")))))
        assertEquals("error.pin_locked", key(IOException("CKR_PIN_LOCKED")))
        // LoginException has no constructor that takes a cause, so the cancel exception is
        // attached through initCause.
        val cancelled = LoginException("login").apply { initCause(PinCancelledException()) }
        assertEquals("error.pin_cancelled", key(DSSException("keys", IOException("load", cancelled))))
        assertEquals("error.no_middleware", key(IllegalStateException("eID middleware not found (/usr/lib/libbeidpkcs11.so.0)")))
        assertEquals("error.timestamp_unavailable", key(DSSExternalResourceException("Unable to process POST call for url [http://tsa.belgium.be/connect]")))
        // Any cause that matches no known pattern falls back to the unexpected key.
        assertEquals("error.unexpected", key(IllegalArgumentException("other")))
    }

    /**
     * Building a KeyEvent from a key and a type is internal Compose API, hence the opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun arrowKeysMoveTheStampAndOtherKeysDoNot() {
        val c = controller(dir).opened(dir)
        val start = c.stampRect!!
        // A handled key returns true; with shift held, Up moves by the larger step.
        assertTrue(moveStampOnArrow(c, KeyEvent(Key.DirectionUp, KeyEventType.KeyDown, isShiftPressed = true)))
        assertFalse(moveStampOnArrow(c, KeyEvent(Key.A, KeyEventType.KeyDown)))
        // Key-up events return false even for arrows, so each press moves the stamp only once.
        assertFalse(moveStampOnArrow(c, KeyEvent(Key.DirectionUp, KeyEventType.KeyUp)))
        assertTrue(moveStampOnArrow(c, KeyEvent(Key.DirectionLeft, KeyEventType.KeyDown)))
        // Up added the shift step to yPt and Left took the plain step from xPt; each axis moved
        // once, so each is checked against the start.
        assertEquals(start.yPt + Placement.keyStepPt(true), c.stampRect!!.yPt)
        assertEquals(start.xPt - Placement.keyStepPt(false), c.stampRect!!.xPt)
    }

    @Test
    fun thePinDialogAnswersTheWaitingRequest() {
        val c = controller(dir)
        val pin = mutableStateOf("1234")
        // askPin blocks until the dialog answers, so it runs on a pool thread while this thread
        // plays the dialog.
        val typed = CompletableFuture.supplyAsync { c.askPin() }
        awaitUntil("the PIN is asked") { c.pinRequest != null }
        pinDialogConfirm(c, pin)
        assertEquals("1234", String(typed.get(10, TimeUnit.SECONDS)!!))
        // Confirming clears the typed PIN from the UI state once it has been handed over.
        assertEquals("", pin.value)
        val cancelled = CompletableFuture.supplyAsync { c.askPin() }
        awaitUntil("the PIN is asked again") { c.pinRequest != null }
        pin.value = "12"
        pinDialogCancel(c, pin)
        // Cancelling returns null to the waiting call and also clears the partly typed PIN.
        assertNull(cancelled.get(10, TimeUnit.SECONDS))
        assertEquals("", pin.value)
    }
}
