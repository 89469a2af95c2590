/*
 * Each mention pairs a label key with whether reservations are forbidden or required;
 * SignatureIntent.problems reads that rule to accept or refuse an intent.
 */
package be.telrara.core

import kotlinx.serialization.Serializable

/** What the signer declares by sealing the document. */
@Serializable
enum class Mention(
    val labelKey: String,
    val reservations: ReservationRule,
    val allowedReservationTypes: Set<ReservationType>,
) {
    AGREED("mention.agreed", ReservationRule.FORBIDDEN, emptySet()),
    AGREED_WITH_RESERVATIONS("mention.agreed_with_reservations", ReservationRule.REQUIRED, setOf(ReservationType.CLAUSE_REFUSAL)),
}
