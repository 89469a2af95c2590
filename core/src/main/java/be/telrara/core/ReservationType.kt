package be.telrara.core

import kotlinx.serialization.Serializable

/** The kind of reservation the signer makes. */
@Serializable
enum class ReservationType(val labelKey: String) {
    CLAUSE_REFUSAL("reservation_type.clause_refusal"),
}
