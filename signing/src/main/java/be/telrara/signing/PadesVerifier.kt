package be.telrara.signing

import be.telrara.core.SignerName

import eu.europa.esig.dss.enumerations.MimeTypeEnum
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy
import eu.europa.esig.dss.model.InMemoryDocument
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier
import eu.europa.esig.dss.validation.SignedDocumentValidator

import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.HexFormat

/** Verifies the embedded signatures of a PAdES PDF by delegating to DSS. */
object PadesVerifier {

    /**
     * Certificate verifier with the AIA source removed, so validation does not download
     * issuer certificates from the URLs embedded in the certificates.
     */
    fun offlineVerifier() = CommonCertificateVerifier().apply {
        setAIASource(null)
    }

    /**
     * Returns one check per signature found in the PDF, in DSS diagnostic order, or an empty list
     * when the file holds no signatures.
     */
    fun verify(
        pdf: ByteArray,
        timestampAnchors: List<X509Certificate> = TimestampTrust.BOSA,
    ): List<SignatureCheck> {
        // Timestamp tokens are extracted so their binaries are available for the certification
        // check against timestampAnchors below.
        val document = InMemoryDocument(pdf, "document.pdf", MimeTypeEnum.PDF)
        val validator = SignedDocumentValidator.fromDocument(document).apply {
            setCertificateVerifier(offlineVerifier())
            setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_TIMESTAMPS_ONLY)
        }

        val reports = validator.validateDocument()
        val diagnostic = reports.diagnosticData
        val simple = reports.simpleReport
        // This is the reference point for every ByteRange end, so a signature that stops just
        // before trailing whitespace still counts as reaching the end.
        val documentEnd = significantLength(pdf)

        return diagnostic.signatures.map { sig ->
            val signer = sig.signingCertificate
            val revision = sig.pdfRevision

            // "Intact" = the signature is intact and valid, and its ByteRange (when known) is valid.
            val intact = when {
                !sig.isSignatureIntact -> false
                !sig.isSignatureValid -> false
                revision != null -> revision.isSignatureByteRangeValid
                else -> true
            }

            val indication = simple.getIndication(sig.id)

            // True only when the ByteRange extends to (within PDF trailing whitespace) the
            // end of the file — i.e. this signature was produced at the end of its revision
            // and nothing has been appended or altered since. A signature short of the end
            // means the file has grown after it was made.
            val coversWholeDocument = revision?.signatureByteRange
                ?.let { range -> coveredEnd(range) >= documentEnd } ?: false
            // Length of the signed prefix, kept only when it lies within the file.
            val signedLength = revision?.signatureByteRange?.let(::coveredEnd)?.takeIf { it in 1..pdf.size }

            // First timestamp over the signature (not the content) whose message imprint checks out.
            val signatureTimestamp = sig.timestampList.firstOrNull {
                !it.type.isContentTimestamp &&
                    it.isMessageImprintDataFound &&
                    it.isMessageImprintDataIntact
            }

            SignatureCheck(
                intact = intact,
                signerName = SignerName.display(
                    signer?.givenName,
                    signer?.surname,
                    signer?.commonName,
                ),
                signingTime = sig.claimedSigningTime,
                reason = sig.pdfRevision?.reason,
                indication = indication.name,
                coversWholeDocument = coversWholeDocument,
                timestampTime = signatureTimestamp?.productionTime,
                timestampAuthority = signatureTimestamp?.signingCertificate
                    ?.let { it.organizationName ?: it.commonName },
                timestampCertified = signatureTimestamp?.binaries
                    ?.let { TimestampTrust.isCertified(it, timestampAnchors) } ?: false,
                signedLength = signedLength,
            )
        }
    }

    /** True if there are signatures but none of them reaches the end of the file — content changed after signing. */
    fun modifiedAfterLastSignature(checks: List<SignatureCheck>): Boolean =
        checks.isNotEmpty() && checks.none { it.coversWholeDocument }

    /**
     * Compares the document with the expected SHA-256.
     *
     * [DocumentComparison.EXACT] when the file, give or take trailing blanks,
     * hashes to it; [DocumentComparison.SEALED_THEN_EXTENDED] when one of the
     * earlier versions signed by an intact signature does;
     * [DocumentComparison.DIFFERENT] otherwise, or when the hash cannot be parsed.
     */
    fun compareDocument(pdf: ByteArray, checks: List<SignatureCheck>, expectedSha256: String): DocumentComparison {
        // Malformed hex, such as an odd length or a non-hex character, yields DIFFERENT instead of
        // an exception.
        val expected = runCatching { HexFormat.of().parseHex(expectedSha256) }.getOrNull()
            ?: return DocumentComparison.DIFFERENT
        // Hashes the whole file first, then each shorter length down to the last significant byte,
        // but never more than 16 bytes shorter. A 1000-byte file ending in 3 blanks tries lengths
        // 1000 down to 997.
        if ((pdf.size downTo maxOf(significantLength(pdf), pdf.size - MAX_TRAILING_BLANKS)).any { prefixMatches(expected, pdf, it) }) {
            return DocumentComparison.EXACT
        }
        // Only prefixes signed by intact signatures are tried, and only those shorter than the
        // significant length, since longer ones were tried above. They go largest first, and at
        // most eight are hashed.
        return if (checks.filter { it.intact }.mapNotNull { it.signedLength }.distinct()
                .filter { it < significantLength(pdf) }.sortedDescending().take(MAX_COMPARED_VERSIONS)
                .any { prefixMatches(expected, pdf, it) }
        ) DocumentComparison.SEALED_THEN_EXTENDED else DocumentComparison.DIFFERENT
    }

    /**
     * A ByteRange is [offset1, length1, offset2, length2], and the signed bytes end at offset2 +
     * length2. For example, [0, 1000, 9000, 500] gives 9500. Any other size gives -1, which never
     * reaches documentEnd, so that signature is treated as not covering the file.
     */
    private fun coveredEnd(range: List<BigInteger>): Long =
        if (range.size == 4) range[2].toLong() + range[3].toLong() else -1L

    /**
     * Length of the PDF with trailing whitespace stripped. Some writers append a final
     * line break after the closing `%%EOF`. That byte is not part of any revision, so its
     * presence must not read as the document having been modified.
     */
    internal fun significantLength(pdf: ByteArray): Long {
        var end = pdf.size
        // Trims spaces, CR, LF, tab, form feed and NUL from the tail. For example, a 1001-byte
        // file ending in "%%EOF\n" gives 1000. An all-whitespace or empty array gives 0.
        while (end > 0 && pdf[end - 1].toInt().toChar() in " \r\n\t\u000C\u0000") end--
        return end.toLong()
    }

    private fun prefixMatches(expected: ByteArray, pdf: ByteArray, length: Long): Boolean {
        // A fresh digest per call, since MessageDigest instances keep state.
        val digest = MessageDigest.getInstance("SHA-256")
        // Every length reaching here lies within the file, so the Int conversion does not
        // truncate.
        digest.update(pdf, 0, length.toInt())
        // A parsed hash of the wrong length simply compares unequal.
        return MessageDigest.isEqual(digest.digest(), expected)
    }

    private const val MAX_COMPARED_VERSIONS = 8

    // At most this many trailing bytes are trimmed when looking for an exact match.
    private const val MAX_TRAILING_BLANKS = 16L

    enum class DocumentComparison { EXACT, SEALED_THEN_EXTENDED, DIFFERENT }
}
