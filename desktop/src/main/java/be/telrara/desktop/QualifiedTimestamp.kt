/*
 * Builds the time-stamp source used for signatures. It is an online client for the fixed URL,
 * wrapped so that replies are verified against TimestampTrust.BOSA.
 */
package be.telrara.desktop

import be.telrara.signing.TimestampTrust
import be.telrara.signing.VerifiedTspSource
import eu.europa.esig.dss.service.SecureRandomNonceSource
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader
import eu.europa.esig.dss.service.tsp.OnlineTSPSource
import eu.europa.esig.dss.spi.x509.tsp.TSPSource

/**
 * The qualified time-stamp source.
 *
 * Time-stamps returned by the service are verified against the BOSA time-stamp trust.
 */
object QualifiedTimestamp {
    const val URL = "http://tsa.belgium.be/connect"
    private const val TIMEOUT_MS = 15_000

    fun source(): TSPSource {
        val loader = TimestampDataLoader().apply {
            // Connect, response and socket limits are each 15 seconds.
            timeoutConnection = TIMEOUT_MS
            timeoutResponse = TIMEOUT_MS
            timeoutSocket = TIMEOUT_MS
        }
        // A fresh random nonce per request ties each reply to its request.
        val online = OnlineTSPSource(URL, loader).apply { setNonceSource(SecureRandomNonceSource()) }
        return VerifiedTspSource(online, TimestampTrust.BOSA)
    }
}
