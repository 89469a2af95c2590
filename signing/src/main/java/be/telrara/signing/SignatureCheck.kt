package be.telrara.signing

import java.util.Date

/**
 * coversWholeDocument defaults to true, so a check built without ByteRange data does not by itself
 * make modifiedAfterLastSignature report a change. The timestamp fields stay null or false when no
 * usable signature timestamp exists.
 */
data class SignatureCheck(
    /** The signature covers the bytes it claims to and has not been altered since. */
    val intact: Boolean,
    val signerName: String,
    val signingTime: Date?,
    val reason: String?,
    /** DSS SignatureValidation "Indication": TOTAL_PASSED, INDETERMINATE, TOTAL_FAILED. */
    val indication: String,
    /**
     * The signature's ByteRange reaches the end of the file, so nothing has been added or
     * altered since it was produced.
     */
    val coversWholeDocument: Boolean = true,
    /** RFC 3161 timestamp, if present. */
    val timestampTime: Date? = null,
    val timestampAuthority: String? = null,
    /** The timestamp token is signed by one of the trusted timestamp anchors (BOSA by default). */
    val timestampCertified: Boolean = false,
    /** Length of the signed prefix, when it lies within the file. */
    val signedLength: Long? = null,
) {
    /**
     * Fail closed: treat anything short of DSS's TOTAL_PASSED as untrusted instead of
     * enumerating the non-passing indications by hand.
     */
    val trusted: Boolean get() = indication == TOTAL_PASSED

    private companion object {
        const val TOTAL_PASSED = "TOTAL_PASSED"
    }
}
