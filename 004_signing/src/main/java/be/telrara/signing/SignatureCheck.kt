package be.telrara.signing

import java.util.Date

/** One signature found in the document, as read back at verification. */
data class SignatureCheck(
    val intact: Boolean,
    val signerName: String,
    val signingTime: Date?,
    val reason: String?,
    val indication: String,
    /** Whether the signed byte range reaches the end of the file, trailing blanks aside. */
    val coversWholeDocument: Boolean = true,
    /** Timestamp embedded in the signature, when the signature carries one. */
    val timestampTime: Date? = null,
    val timestampAuthority: String? = null,
    /** Whether the timestamp token was certified against the given trust anchors. */
    val timestampCertified: Boolean = false,
    /** Length of the signed prefix, when it lies within the file. */
    val signedLength: Long? = null,
) {
    /** Only TOTAL_PASSED counts as trusted. */
    val trusted: Boolean get() = indication == TOTAL_PASSED

    private companion object {
        /**
         * Compared as plain text with the enum name stored in indication. Any other indication
         * leaves the signature untrusted.
         */
        const val TOTAL_PASSED = "TOTAL_PASSED"
    }
}
