/*
 * Creates a visible PAdES signature on a PDF with the DSS library, and separately tests whether a
 * signature field placement is accepted. sign builds the parameters, asks the service for the
 * bytes to sign, has the token sign them with the key, then has the service embed that value. Both
 * functions turn a StampRect into DSS field coordinates the same way: a one-based page, and a
 * vertical origin from Placement.topOffsetPt.
 */
package be.telrara.signing

import be.telrara.core.PageSize
import be.telrara.core.Placement
import be.telrara.core.StampRect

import eu.europa.esig.dss.enumerations.DigestAlgorithm
import eu.europa.esig.dss.enumerations.ImageScaling
import eu.europa.esig.dss.enumerations.MimeTypeEnum
import eu.europa.esig.dss.enumerations.SignatureLevel
import eu.europa.esig.dss.model.InMemoryDocument
import eu.europa.esig.dss.pades.PAdESSignatureParameters
import eu.europa.esig.dss.pades.SignatureFieldParameters
import eu.europa.esig.dss.pades.SignatureImageParameters
import eu.europa.esig.dss.pades.signature.PAdESService
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier
import eu.europa.esig.dss.spi.x509.tsp.TSPSource
import eu.europa.esig.dss.token.DSSPrivateKeyEntry
import eu.europa.esig.dss.token.SignatureTokenConnection

import java.util.Date

/** Applies a visible PAdES signature to a PDF (DSS). Baseline-B, or PAdES-T when a TSA is supplied. */
object PadesSigner {

    /**
     * Used both as the parameters' digest algorithm and in the token's sign call, so the two
     * always agree.
     */
    private val DIGEST = DigestAlgorithm.SHA256

    data class Request(
        val pdf: ByteArray,
        val token: SignatureTokenConnection,
        val key: DSSPrivateKeyEntry,
        val signerName: String,
        val reason: String,
        val stampPng: ByteArray,
        val rect: StampRect,
        val page: PageSize,
        val signingDate: Date,
        val timestamp: TSPSource? = null,
    )

    fun sign(r: Request): ByteArray {
        val params = PAdESSignatureParameters().apply {
            // A TSP source selects level T, which adds a timestamp; without one the level is B.
            signatureLevel = if (r.timestamp != null) SignatureLevel.PAdES_BASELINE_T else SignatureLevel.PAdES_BASELINE_B
            digestAlgorithm = DIGEST
            signingCertificate = r.key.certificate
            certificateChain = r.key.certificateChain.toList()
            // The date comes from the request, so getDataToSign and signDocument see the same
            // signing date.
            bLevel().signingDate = r.signingDate
            reason = r.reason
            signerName = r.signerName
            appName = "Telrara"
            imageParameters = SignatureImageParameters().apply {
                image = InMemoryDocument(r.stampPng, "stamp.png", MimeTypeEnum.PNG)
                imageScaling = ImageScaling.ZOOM_AND_CENTER
                fieldParameters = SignatureFieldParameters().apply {
                    // DSS counts pages from one, so pageIndex 0 becomes page 1.
                    page = r.rect.pageIndex + 1
                    originX = r.rect.xPt
                    // Vertical origin measured from the top of the page.
                    originY = Placement.topOffsetPt(r.rect, r.page)
                    width = r.rect.widthPt
                    height = r.rect.heightPt
                }
            }
        }

        val service = PAdESService(CommonCertificateVerifier())
        /**
         * The service gets a TSP source only at level T.
         */
        if (r.timestamp != null) service.setTspSource(r.timestamp)
        val toSign = InMemoryDocument(r.pdf, "document.pdf", MimeTypeEnum.PDF)
        /**
         * The same params object goes to signDocument later, so the embedded signature covers
         * these bytes.
         */
        val dataToSign = service.getDataToSign(toSign, params)
        val sigValue = r.token.sign(dataToSign, DIGEST, r.key)
        /**
         * use closes the result stream after its bytes are read.
         */
        return service.signDocument(toSign, params, sigValue).openStream().use { it.readBytes() }
    }

    /** Checks whether a signature field with this placement can be added to the PDF;
     *  the resulting document is discarded. Returns false if DSS rejects the placement. */
    fun checkPlacement(pdf: ByteArray, rect: StampRect, page: PageSize): Boolean = runCatching {
        val svc = PAdESService(CommonCertificateVerifier())
        val doc = InMemoryDocument(pdf, "document.pdf", MimeTypeEnum.PDF)
        val sig = SignatureFieldParameters().apply {
            this.page = rect.pageIndex + 1
            originX = rect.xPt
            originY = Placement.topOffsetPt(rect, page)
            width = rect.widthPt
            height = rect.heightPt
        }
        // Any exception in this block makes runCatching report false; the document returned here
        // is not kept.
        svc.addNewSignatureField(doc, sig)
    }.isSuccess
}
