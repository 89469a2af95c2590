package be.telrara.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import be.telrara.core.Mention
import be.telrara.core.PageSize
import be.telrara.core.Placement
import be.telrara.core.ReservationRule
import be.telrara.core.ReservationType
import be.telrara.core.Retention
import be.telrara.core.SealId
import be.telrara.core.SignatureIntent
import be.telrara.core.StampPosition
import be.telrara.core.StampRect
import be.telrara.core.StampScale
import be.telrara.core.StampText
import be.telrara.core.VerificationUrl
import be.telrara.core.i18n.Tr
import be.telrara.signing.DemoKey
import be.telrara.signing.EidCard
import be.telrara.signing.PadesVerifier
import be.telrara.signing.SignatureCheck
import be.telrara.signing.SigningKeySource
import be.telrara.stamp.ArmorialQrImage
import be.telrara.stamp.PdfFiles
import be.telrara.stamp.StampImage

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer

import eu.europa.esig.dss.spi.x509.tsp.TSPSource

import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale

import javax.imageio.ImageIO

import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Drives the application: loads a PDF, chooses the reservations and the
 * text, acquires a key and lets the [SealWorkflow] do the rest.
 */
class SealController(
    private val scope: CoroutineScope,
    private val settings: Settings = MacPreferences(),
    internal val workflow: SealWorkflow = SealWorkflow(SealRegistry.default()),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val demoKey: SigningKeySource = DemoKey(),
    internal val publisher: SealPublisher = SealPublisher(),
    private val newWithdrawalCode: () -> String = SealPublisher::newWithdrawalCode,
    /** Supplies the timestamp source used when signing. */
    internal val timestampSource: () -> TSPSource = QualifiedTimestamp::source,
) {
    var tr by mutableStateOf(Tr.forLocale(settings.get(LANGUAGE) ?: Locale.getDefault().toLanguageTag()))
        private set

    // --- The document ---
    var documentName by mutableStateOf<String?>(null)
        private set
    var pdf by mutableStateOf<ByteArray?>(null)
        private set
    var pages by mutableStateOf<List<PageSize>>(emptyList())
        private set
    /** Signatures that were already in the file when it was opened. */
    var existingSignatures by mutableStateOf(0)
        private set
    var pageIndex by mutableStateOf(0)
        private set
    var pagePreview by mutableStateOf<BufferedImage?>(null)
        private set
    var stampRect by mutableStateOf<StampRect?>(null)
        private set

    /** The chosen size of the stamp, as a fraction of the default one. */
    var stampScale by mutableStateOf((settings.get(STAMP_SCALE)?.toFloatOrNull() ?: 1f).coerceIn(StampScale.MIN, StampScale.MAX))
        private set

    // --- What the reservations say ---
    var mention by mutableStateOf(Mention.AGREED)
        private set
    var customText by mutableStateOf("")
    var reservations by mutableStateOf("")
    var reservationType by mutableStateOf<ReservationType?>(null)
    var drawing by mutableStateOf<BufferedImage?>(null)
        private set

    // --- The armorial insignia, built directly on the seal's QR code ---
    var armorialPreview by mutableStateOf<BufferedImage?>(null)
        private set
    var armorialReadable by mutableStateOf(true)
        private set

    // --- The key and the destination ---
    var keyChoice by mutableStateOf(if (EidCard.isMiddlewareInstalled()) KeyChoice.EID else KeyChoice.DEMO)
    /**
     * The destination of the QR code, where the text of the seal comes
     * from. Defaults to [DEFAULT_BASE_URL].
     */
    var verificationBase by mutableStateOf(settings.get(BASE_URL) ?: DEFAULT_BASE_URL)

    // --- The result ---
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var lastResult by mutableStateOf<SealWorkflow.Output?>(null)
        private set
    var signedFile by mutableStateOf<File?>(null)
        private set
    var checks by mutableStateOf<List<SignatureCheck>?>(null)
        private set

    /** When non-null, a PIN is requested from the user. */
    var pinRequest by mutableStateOf<CompletableDeferred<CharArray?>?>(null)
        private set

    /** The once-only information notice on the Belgian electronic identity card. */
    var eidNoticePending by mutableStateOf(false)
        private set

    /** Where the signature is waiting to be saved while the notice is read. */
    private var pendingTarget: ((String) -> File?)? = null

    /** PINs handed out, cleared once signing ends. */
    private val pinsInUse = mutableListOf<CharArray>()

    // --- Publication in the registry ---
    /** Off by default, remembered in the settings. */
    var publishEnabled by mutableStateOf(settings.get(PUBLISH) == "true")
        private set

    /** The chosen retention period, 12 months by default. */
    var retentionMonths by mutableStateOf(
        settings.get(RETENTION)?.toIntOrNull()?.takeIf { Retention.isValid(it) } ?: 12
    )
        private set

    /** The result of the last publication or withdrawal. */
    var publishMessage by mutableStateOf<String?>(null)
        private set

    /** Whether the dated version of the service terms was accepted. */
    var termsAccepted by mutableStateOf(settings.get(TERMS) == "2026-10-11")
        private set

    init {
        // An unreadable saved drawing is ignored silently, and the stamp is built without it.
        settings.get(DRAWING)?.let { path ->
            runCatching { ImageIO.read(File(path)) }.getOrNull()?.let { drawing = it }
        }
        // Built after the drawing is loaded, since the insignia is drawn with it.
        refreshArmorial()
    }

    val intent: SignatureIntent
        get() = SignatureIntent(mention, customText, reservations, reservationType)

    fun selectMention(m: Mention) {
        mention = m
        // A reservation type the new mention does not allow is dropped.
        if (reservationType != null && reservationType !in m.allowedReservationTypes) {
            reservationType = null
        }
    }

    /** True when the base is valid but points to a local address. */
    val localBaseWarning: Boolean
        get() = VerificationUrl.isValidBase(verificationBase) && VerificationUrl.isLocalBase(verificationBase)

    fun enablePublishing(enabled: Boolean) {
        publishEnabled = enabled
        settings.put(PUBLISH, enabled.toString())
    }

    /** Acceptance of the service terms, in their dated version. */
    fun acceptTerms(accepted: Boolean) {
        termsAccepted = accepted
        settings.put(TERMS, if (accepted) "2026-10-11" else "")
    }

    /** Ignores values that are not a valid retention period. */
    fun setRetention(months: Int) {
        if (!Retention.isValid(months)) return
        retentionMonths = months
        settings.put(RETENTION, months.toString())
    }

    /** Whether the last seal appears as published in the workflow's registry. */
    fun workflowRecordPublished(): Boolean {
        val sealId = lastResult?.record?.sealId ?: return false
        // Read so that observers of this result also follow the message.
        publishMessage
        return workflow.registry.all().any { it.sealId == sealId && it.published }
    }

    /** Withdraws the last seal from the registry with its withdrawal code. */
    fun withdrawLast() {
        val output = lastResult ?: return
        val code = workflow.registry.find(output.record.sealId)?.withdrawalCode
        // Without a stored withdrawal code nothing is sent. The message names a contact instead.
        if (code == null) {
            publishMessage = tr("withdraw.no_code", "contact@registry.example")
            return
        }
        scope.launch {
            val outcome = withContext(io) { WithdrawSealAction(this@SealController, output, code)() }
            val message = if (outcome == SealPublisher.Outcome.OK) {
                // The local record is marked unpublished only when the registry confirms the
                // withdrawal.
                workflow.registry.markPublished(output.record.sealId, false)
                tr("withdraw.ok")
            } else {
                tr(publishErrorKey(outcome))
            }
            publishMessage = message
        }
    }

    fun setLanguage(language: String) {
        tr = Tr(language)
        settings.put(LANGUAGE, tr.language)
    }

    fun updateVerificationBase(value: String) {
        verificationBase = value
        // The typed value is kept as is in state, but only a valid base is stored, trimmed. An
        // invalid one leaves the last stored base in the settings.
        if (VerificationUrl.isValidBase(value)) settings.put(BASE_URL, value.trim())
        refreshArmorial()
    }

    fun openDocument(file: File) {
        error = null
        runCatching {
            val bytes = file.readBytes()
            // Page sizes, the last page and the signatures are read before any state changes, so a
            // file whose pages or signatures cannot be read, or that has no page, leaves the open
            // document as it was.
            val sizes = PdfFiles.pageSizes(bytes)
            val lastPage = sizes.last()
            val signatures = PadesVerifier.verify(bytes).size
            pdf = bytes
            documentName = file.name
            pages = sizes
            existingSignatures = signatures
            lastResult = null
            signedFile = null
            checks = null
            showPage(sizes.lastIndex)
            // A new document starts on its last page, with the stamp at the default place for the
            // remembered scale.
            stampRect = Placement.defaultFor(pageIndex = sizes.lastIndex, page = lastPage, stampScale)
        }.onFailure { error = tr("error.unreadable_pdf", file.name) }
    }

    fun showPage(index: Int) {
        val bytes = pdf ?: return
        // An index out of range, including any index when there are no pages, is ignored.
        if (index !in pages.indices) return
        pageIndex = index
        pagePreview = PdfFiles.renderPage(bytes, index)
    }

    /** Places the stamp where the user clicked on the page preview. */
    fun placeStamp(x: Float, y: Float, width: Float, height: Float) {
        val page = pages.getOrNull(pageIndex) ?: return
        stampRect = Placement.fromPreviewClick(pageIndex, x, y, width, height, page, stampScale)
    }

    /** Moves the stamp by one keyboard step, a larger one when [large] is set. */
    fun moveStamp(right: Int, up: Int, large: Boolean) {
        val current = stampRect ?: return
        val page = pages.getOrNull(current.pageIndex) ?: return
        val step = Placement.keyStepPt(large)
        stampRect = Placement.moved(current, page, right * step, up * step)
    }

    /** Places the stamp at a preset position on the current page. */
    fun placeAt(position: StampPosition) {
        val page = pages.getOrNull(pageIndex) ?: return
        stampRect = Placement.atPosition(pageIndex, page, stampScale, position)
    }

    /** The current page, in words. Null when no document is open. */
    fun pageDescription(): String? =
        if (pages.isEmpty()) null else tr("preview.page_description", pageIndex + 1, pages.size)

    /** Where the stamp lies, in words. Null when it has no place yet. */
    fun stampDescription(): String? {
        val current = stampRect ?: return null
        val page = pages.getOrNull(current.pageIndex) ?: return null
        val zone = tr(Placement.zoneOf(current, page).labelKey)
        // Scale as a whole percentage, for example 1.25 gives 125.
        val percent = (Placement.scaleOf(current) * 100).roundToInt()
        return tr("stamp.description", current.pageIndex + 1, zone, percent)
    }

    /**
     * Sets the size of the stamp. Without a placed stamp, only the
     * scale for the next one is remembered.
     */
    fun resizeStamp(scale: Float) {
        val current = stampRect
        val page = current?.let { pages.getOrNull(it.pageIndex) }
        if (current == null || page == null) {
            rememberScale(scale)
        } else {
            stampRect = Placement.resized(current, page, scale)
            // Read back, the rectangle keeps the scale the page allows,
            // and this is the value the next stamp will start from.
            rememberScale(Placement.scaleOf(stampRect!!))
        }
    }

    /** Resizes the stamp by dragging its corner, then remembers the resulting scale. */
    fun dragStampCorner(x: Float, y: Float, width: Float, height: Float) {
        val current = stampRect ?: return
        val page = pages.getOrNull(current.pageIndex) ?: return
        stampRect = Placement.resizedByCorner(current, page, width, height, x, y)
        rememberScale(Placement.scaleOf(stampRect!!))
    }

    /** The largest scale the current page allows. */
    val maxStampScale: Float
        get() = pages.getOrNull(pageIndex)?.let(StampScale::maxFor) ?: StampScale.MAX

    private fun rememberScale(scale: Float) {
        // Same range as at startup, so 2.4 is stored as 2 and 0.5 as 0.75.
        stampScale = scale.coerceIn(StampScale.MIN, StampScale.MAX)
        settings.put(STAMP_SCALE, stampScale.toString())
    }

    fun chooseDrawing(file: File?) {
        drawing = file?.let { runCatching { ImageIO.read(it) }.getOrNull() }
        // An unreadable or absent file stores an empty path, so the saved choice is cleared as
        // well.
        settings.put(DRAWING, drawing?.let { file!!.absolutePath } ?: "")
        refreshArmorial()
    }

    /**
     * Builds the armorial insignia on the current base and checks that
     * it still decodes.
     */
    fun refreshArmorial() {
        // Falls back to the default while the typed base is invalid, so the preview keeps building
        // during editing.
        val base = if (VerificationUrl.isValidBase(verificationBase)) verificationBase else DEFAULT_BASE_URL
        // The preview has no real seal yet, so it uses a fixed id built from bytes 0 to 31 and the
        // preview access key.
        val url = VerificationUrl.of(base, SealId.fromDigest(ByteArray(32) { it.toByte() }), PREVIEW_ACCESS_KEY)
        armorialPreview = runCatching { ArmorialQrImage.render(url, drawing) }.getOrNull()
        // A render failure leaves no preview and counts as unreadable.
        armorialReadable = armorialPreview?.let { decodes(it, url) } ?: false
    }

    /** The stamp as the far end will see it, drawn with the current signer. */
    fun stampPreview(): BufferedImage? {
        val qr = armorialPreview ?: return null
        // A demonstration key marks the stamp as a demonstration.
        val demo = keyChoice == KeyChoice.DEMO
        val lines = StampText.lines(
            tr,
            signer = tr("preview.signer_placeholder"),
            intent = intent,
            date = workflow.formatDate(Instant.now(), tr),
            sealId = PREVIEW_SEAL_ID,
            verificationAddress = VerificationUrl.displayAddress(verificationBase),
            demonstration = demo,
            accessKey = PREVIEW_ACCESS_KEY,
        )
        return StampImage.render(qr, lines, demonstration = demo)
    }

    val reservationsEnabled: Boolean get() = mention.reservations != ReservationRule.FORBIDDEN
    val noReservationAllowed: Boolean get() = mention.reservations != ReservationRule.REQUIRED

    /** Non-null when signing is not possible yet, and why. */
    fun blockingReason(): String? = when {
        // Checks run in order: document, then base, then the first problem of the intent.
        pdf == null -> tr("preview.empty")
        !VerificationUrl.isValidBase(verificationBase) -> tr("problem.invalid_base_url")
        else -> intent.problems().firstOrNull()?.let { tr(it.messageKey) }
    }

    /**
     * @param chooseTarget Resolves the file to write to. It returns null
     *   when the user cancels: nothing is signed and nothing is shown.
     */
    fun sign(chooseTarget: (suggestedName: String) -> File?) {
        // Without a document or a placed stamp, signing does nothing.
        val bytes = pdf ?: return
        val placement = stampRect ?: return
        val name = documentName ?: "document.pdf"
        // The eID notice is shown once, before the first eID signature.
        if (keyChoice == KeyChoice.EID && settings.get(EID_NOTICE_SEEN) != "true") {
            pendingTarget = chooseTarget
            eidNoticePending = true
            return
        }
        // The suggested name drops a trailing ".pdf" and adds the translated suffix, so
        // "contract.pdf" becomes "contract" + suffix + ".pdf". A null answer returns before busy
        // is set, leaving every state untouched.
        val target = chooseTarget(name.removeSuffix(".pdf") + tr("save.suffix") + ".pdf") ?: return
        error = null
        busy = true
        scope.launch {
            try {
                // A new card source for each signing asks its PIN through the dialog; only eID
                // signatures get a time-stamp.
                val output = withContext(io) { SignDocumentAction(this@SealController, name, bytes, placement)() }
                // Withdrawn when the bytes cannot be written, so the
                // registry never vouches for a file that does not exist.
                runCatching { withContext(io) { target.writeBytes(output.signedPdf) } }
                    .onFailure { workflow.registry.remove(output.record.sealId); throw it }
                // Set only after the file is written, so a failed write never shows a result for a
                // missing file.
                lastResult = output
                signedFile = target
                // Publication is attempted only when enabled and the terms are accepted. Otherwise
                // the message tells why, or is null when publishing is off.
                publishMessage = if (publishEnabled) {
                    if (!termsAccepted) tr("publish.terms_required") else publish(output)
                } else {
                    null
                }
                // Checks the signed bytes in memory, which are the bytes just written to the
                // target.
                checks = withContext(io) { PadesVerifier.verify(output.signedPdf) }
            } catch (e: Throwable) {
                // A classified failure becomes the message that fits it.
                val key = SigningErrors.messageKey(e)
                // Only the generic key takes an argument: the exception message, or its class name
                // when there is none.
                error = if (key == "error.unexpected") tr(key, e.message ?: e::class.simpleName) else tr(key)
            } finally {
                busy = false
                // Clearing the request closes any PIN dialog still open when signing ends, whether
                // it succeeded or failed.
                pinRequest = null
                // The PIN lives only as long as its use.
                synchronized(pinsInUse) { pinsInUse.forEach { it.fill('\u0000') }; pinsInUse.clear() }
            }
        }
    }

    /** The notice was read, it is not shown again. */
    fun confirmEidNotice() {
        settings.put(EID_NOTICE_SEEN, "true")
        eidNoticePending = false
        // The setting is written before signing resumes, so this call passes the notice check
        // instead of parking the target again.
        pendingTarget?.let { pendingTarget = null; sign(it) }
    }

    /** Closes the notice, nothing is signed. */
    fun dismissEidNotice() {
        eidNoticePending = false
        pendingTarget = null
    }

    fun verify(file: File) {
        error = null
        scope.launch {
            checks = runCatching {
                withContext(io) { PadesVerifier.verify(file.readBytes()) }
            }.getOrElse {
                // A file that cannot be read or verified clears the checks and shows the error.
                error = tr("error.unreadable_pdf", file.name)
                null
            }
        }
    }

    fun answerPin(pin: CharArray?) {
        // Does nothing when no PIN is requested. A null answer completes the request without a
        // PIN.
        pinRequest?.complete(pin)
    }

    /**
     * Called from a worker thread: blocks it until the dialog has the answer.
     * The signing operation runs on the IO dispatcher, not on the UI thread.
     */
    internal fun askPin(): CharArray? {
        val request = CompletableDeferred<CharArray?>()
        pinRequest = request
        // Blocks the calling thread until answerPin completes the request. Called on the UI
        // thread, it would wait for an answer that thread could never deliver.
        val pin = runBlocking { request.await() }
        pinRequest = null
        // Registered at once, so it is cleared when signing ends.
        pin?.let { synchronized(pinsInUse) { pinsInUse.add(it) } }
        return pin
    }

    /**
     * Sends the seal to the registry with the chosen retention, and records
     * the publication with its end date when it is accepted.
     */
    private suspend fun publish(output: SealWorkflow.Output): String {
        // A fresh withdrawal code for each publication; it is the one stored when the registry
        // accepts.
        val code = newWithdrawalCode()
        val outcome = withContext(io) {
            publisher.publish(verificationBase, output.publishable, retentionMonths, code, output.accessKey)
        }
        // Counted from now in UTC, for example 12 months ahead. Month arithmetic clamps to the
        // month's last day, so Jan 31 plus one month ends on Feb 28 or 29.
        val until = OffsetDateTime.now(ZoneOffset.UTC)
            .plusMonths(retentionMonths.toLong()).toInstant()
        if (outcome == SealPublisher.Outcome.OK) {
            // The code and end date are recorded only on success. A rejected publication leaves
            // nothing that withdrawLast could use.
            workflow.registry.markPublished(output.record.sealId, true, code, until)
        }
        return if (outcome == SealPublisher.Outcome.OK) {
            tr("publish.ok", retentionMonths)
        } else {
            tr(publishErrorKey(outcome))
        }
    }

    private fun publishErrorKey(o: SealPublisher.Outcome) = when (o) {
        SealPublisher.Outcome.FORBIDDEN -> "withdraw.failed_forbidden"
        SealPublisher.Outcome.ALREADY_PUBLISHED -> "publish.failed_conflict"
        SealPublisher.Outcome.UNREACHABLE -> "publish.failed_unreachable"
        else -> "publish.failed_rejected"
    }

    private fun decodes(image: BufferedImage, expected: String): Boolean = runCatching {
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        // Readable only when the decoded text equals the URL exactly. Any decoding exception gives
        // false.
        MultiFormatReader().decode(bitmap).text == expected
    }.getOrDefault(false)

    companion object {
        /** The default verification base. */
        const val DEFAULT_BASE_URL = "https://seal-registry.example"

        private const val PREVIEW_SEAL_ID = "XXXXXXXXXXXX"
        private const val PREVIEW_ACCESS_KEY = "XXXXXXXXXXXXXXXX"

        // These keys name the stored settings. Renaming one loses the value saved under it.
        private const val LANGUAGE = "language"
        private const val BASE_URL = "verificationBase"
        private const val DRAWING = "drawing"
        private const val PUBLISH = "publish"
        private const val RETENTION = "retentionMonths"
        private const val TERMS = "termsAccepted"
        private const val STAMP_SCALE = "stampScale"
        private const val EID_NOTICE_SEEN = "eidNoticeSeen"
    }
}
