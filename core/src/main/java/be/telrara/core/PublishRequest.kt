package be.telrara.core

import kotlinx.serialization.Serializable

/** The body of `POST /api/seals`. */
@Serializable
data class PublishRequest(
    val seal: PublishedSeal,
    val retentionMonths: Int,
    val withdrawalCode: String,
    val accessKey: String,
)
