/*
 * Turns a signing failure into a translation key by testing its whole cause chain against rules in
 * a fixed order, where the first match wins.
 */
package be.telrara.desktop

import be.telrara.signing.NoSigningKeyException
import be.telrara.signing.PinCancelledException

/**
 * Maps whatever an eID read/sign/timestamp attempt throws to a translation
 * key, matching on the cause chain's exception types, class names and messages.
 */
object SigningErrors {

    fun messageKey(error: Throwable): String {
        // A refusal already carries its own key and is returned unchanged.
        if (error is SealWorkflow.Refused) return error.messageKey

        // Follows cause links until null, starting with the error itself.
        val causes = generateSequence(error) { it.cause }.toList()
        // Joins "SimpleName: message" for each cause with " | ", so a code buried in any nested
        // message can match.
        val text = causes.joinToString(" | ") {
            "${it::class.simpleName}: ${it.message}"
        }

        // Order decides ties: a chain holding both a PinCancelledException and a CKR_PIN_LOCKED
        // message yields error.pin_cancelled.
        return when {
            causes.any { it is PinCancelledException } -> "error.pin_cancelled"
            causes.any { it is NoSigningKeyException } -> "error.no_signing_key"
            text.contains("CKR_PIN_LOCKED") -> "error.pin_locked"
            text.contains("CKR_PIN_INCORRECT") || text.contains("CKR_PIN_LEN_RANGE") ->
                "error.pin_incorrect"
            text.contains("CKR_TOKEN_NOT_PRESENT") ||
                text.contains("0 slots") ||
                text.contains("CKR_DEVICE_REMOVED") -> "error.no_card"
            text.contains("eID middleware not found") -> "error.no_middleware"
            // The lowercased check also catches "Timestamp" or "TIMESTAMP" anywhere in the chain.
            text.contains("tsa.belgium.be") ||
                causes.any { it::class.simpleName == "DSSExternalResourceException" } ||
                text.lowercase().contains("timestamp") -> "error.timestamp_unavailable"
            else -> "error.unexpected"
        }
    }
}
