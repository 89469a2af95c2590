package be.telrara.core

import kotlinx.serialization.Serializable

/** What the public registry shows of a seal. */
@Serializable
data class PublishedSeal(
    val sealId: String,
    val displayName: String,
    val mentionText: String,
    val reservationType: ReservationType?,
    val signedAt: String,
    val demo: Boolean,
    /** Lowercase hex SHA-256 of the signed PDF. */
    val pdfDigest: String,
)
