package be.telrara.signing

import eu.europa.esig.dss.token.SignatureTokenConnection

/**
 * Where the signing key and certificate chain come from: [EidCard] or [DemoKey].
 */
sealed interface SigningKeySource {
    /** Opens the token and returns the connection holding its keys. */
    fun open(): SignatureTokenConnection
}
