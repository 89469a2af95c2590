/*
 * Builds the stamp's text lines in a fixed order, each through Tr, with optional lines for
 * reservations, the reference and a demonstration.
 */
package be.telrara.core

import be.telrara.core.i18n.Tr

/** The lines written beside the QR code on the stamp. */
object StampText {
    fun lines(
        tr: Tr,
        signer: String,
        intent: SignatureIntent,
        date: String,
        sealId: String,
        verificationAddress: String,
        demonstration: Boolean,
        accessKey: String,
    ): List<String> = buildList {
        add(tr("stamp.signed_by", signer))
        add(intent.mentionText(tr))
        // An intent with a reservation type or non-blank reservations text sends the reader to the
        // ANNEXE.
        if (intent.hasReservations) add(tr("stamp.see_annex"))
        intent.customText.trim().takeIf { it.isNotEmpty() }?.let(::add)
        add(date)
        add(tr("stamp.seal_id", sealId))
        add(tr("stamp.verify_at", verificationAddress))
        add(tr("stamp.access_key", accessKey))
        if (demonstration) add(tr("stamp.demonstration"))
    }
}
