package be.telrara.core

import be.telrara.core.i18n.Tr

/**
 * What the signer means: the [mention], a free reference text, and the reservations with their
 * type when the mention takes them.
 */
data class SignatureIntent(
    val mention: Mention,
    val customText: String = "",
    val reservations: String = "",
    val reservationType: ReservationType? = null,
) {
    /** Reservations were made, so the document gets an ANNEXE that states them. */
    val hasReservations: Boolean get() = reservationType != null || reservations.isNotBlank()

    /** What stands in the way of signing, in order; empty when the intent can be signed. */
    fun problems(): List<IntentProblem> = when (mention.reservations) {
        ReservationRule.FORBIDDEN -> listOfNotNull(IntentProblem.RESERVATIONS_FORBIDDEN.takeIf { hasReservations })
        ReservationRule.REQUIRED -> listOfNotNull(IntentProblem.RESERVATION_TYPE_REQUIRED.takeIf { reservationType == null })
    }

    fun mentionText(tr: Tr): String = tr(mention.labelKey)

    /** The reason written in the PDF signature: the mention, the reservation type and the reference. */
    fun reasonText(tr: Tr): String =
        listOfNotNull(
            mentionText(tr) + (reservationType?.let { " (${tr(it.labelKey)})" } ?: ""),
            customText.trim().ifEmpty { null },
        ).joinToString(" — ")
}
