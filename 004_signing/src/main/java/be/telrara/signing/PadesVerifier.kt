package be.telrara.signing

import be.telrara.core.SignerName
import eu.europa.esig.dss.diagnostic.SignatureWrapper
import eu.europa.esig.dss.diagnostic.TimestampWrapper
import eu.europa.esig.dss.enumerations.MimeTypeEnum
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy
import eu.europa.esig.dss.model.InMemoryDocument
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier
import eu.europa.esig.dss.validation.SignedDocumentValidator
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.HexFormat

/** Verifies the embedded signatures of a PAdES document, offline. */
object PadesVerifier {
    /** Offline: no AIA source to fetch missing issuer certificates from. */
    fun offlineVerifier() = CommonCertificateVerifier().apply { setAIASource(null) }

    /**
     * The signatures embedded in the document, each checked against the
     * byte range it covers.
     */
    fun verify(
        pdf: ByteArray,
        timestampAnchors: List<X509Certificate> = TimestampTrust.BOSA,
    ): List<SignatureCheck> {
        val validator = SignedDocumentValidator.fromDocument(InMemoryDocument(pdf, "document.pdf", MimeTypeEnum.PDF))
        validator.setCertificateVerifier(offlineVerifier())
        // Only the timestamp tokens are extracted into the reports.
        validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_TIMESTAMPS_ONLY)
        val reports = validator.validateDocument()
        // Computed once and shared by every signature's whole-document check.
        val end = significantLength(pdf)
        return reports.diagnosticData.signatures.map { sig ->
            val cert = sig.signingCertificate
            val revision = sig.pdfRevision
            // A signature without PDF revision data is judged on its cryptographic checks alone.
            val intact = sig.isSignatureIntact && sig.isSignatureValid
                && (revision == null || revision.isSignatureByteRangeValid)
            // The signature covers the whole file when its byte range reaches
            // the last significant byte.
            val coversWholeDocument = revision?.signatureByteRange?.let { coveredEnd(it) >= end } ?: false
            // Length of the signed prefix, kept only when it lies within the file.
            val signedLength = revision?.signatureByteRange?.let(::coveredEnd)?.takeIf { it in 1..pdf.size }
            val timestamp = signatureTimestamp(sig)
            SignatureCheck(
                intact = intact,
                signerName = SignerName.display(cert?.givenName, cert?.surname, cert?.commonName),
                signingTime = sig.claimedSigningTime,
                reason = revision?.reason,
                indication = reports.simpleReport.getIndication(sig.id).name,
                coversWholeDocument = coversWholeDocument,
                timestampTime = timestamp?.productionTime,
                // Organization name first, falling back to the common name.
                timestampAuthority = timestamp?.signingCertificate?.let { it.organizationName ?: it.commonName },
                // The timestamp token is checked against the given anchors.
                timestampCertified = timestamp?.binaries?.let { TimestampTrust.isCertified(it, timestampAnchors) } ?: false,
                signedLength = signedLength,
            )
        }
    }

    /**
     * Has the file been extended since it was last signed?
     *
     * True when there are signatures and none of them covers the whole file.
     */
    fun modifiedAfterLastSignature(checks: List<SignatureCheck>): Boolean =
        checks.isNotEmpty() && checks.none { it.coversWholeDocument }

    /**
     * The first timestamp that is not a content timestamp and whose message
     * imprint was found and is intact.
     */
    private fun signatureTimestamp(sig: SignatureWrapper): TimestampWrapper? =
        sig.timestampList.firstOrNull {
            // Content timestamps are skipped, so any reported time is one taken over the signature
            // itself.
            !it.type.isContentTimestamp && it.isMessageImprintDataFound && it.isMessageImprintDataIntact
        }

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

    /** End of the span covered by a /ByteRange of four numbers, or -1. */
    private fun coveredEnd(byteRange: List<BigInteger>): Long =
        if (byteRange.size == 4) byteRange[2].toLong() + byteRange[3].toLong() else -1L

    /** Length of the file without its trailing whitespace and NUL bytes. */
    internal fun significantLength(pdf: ByteArray): Long {
        var n = pdf.size
        // Negative bytes map to chars above U+00FF and never count as blanks. An empty file gives
        // 0.
        while (n > 0 && pdf[n - 1].toInt().toChar() in " \r\n\t\u000C\u0000") n--
        return n.toLong()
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
