package be.telrara.core

import kotlinx.serialization.Serializable

/** A seal made on this computer, as the local registry keeps it. */
@Serializable
data class SealRecord(
    val sealId: String,
    /** Lowercase hex SHA-256 of the document as it was signed. */
    val digest: String,
    val mention: Mention,
    val reservationType: ReservationType?,
    val signedAt: String,
    /** The QR target, as the stamp's QR code holds it. */
    val verificationUrl: String,
    val demo: Boolean,
    val published: Boolean = false,
    val withdrawalCode: String? = null,
    /** When the publication ends, as an ISO-8601 instant. */
    val publishedUntil: String? = null,
)
