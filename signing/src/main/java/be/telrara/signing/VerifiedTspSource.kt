package be.telrara.signing

import eu.europa.esig.dss.enumerations.DigestAlgorithm
import eu.europa.esig.dss.model.TimestampBinary
import eu.europa.esig.dss.spi.x509.tsp.TSPSource

import java.security.MessageDigest
import java.security.cert.X509Certificate

import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.tsp.TimeStampToken

/**
 * A [TSPSource] that rejects any time-stamp response that does not cover the requested digest or
 * is not certified by one of the [anchors].
 */
class VerifiedTspSource(
    private val delegate: TSPSource,
    private val anchors: List<X509Certificate>,
) : TSPSource {

    override fun getTimeStampResponse(digestAlgorithm: DigestAlgorithm, digest: ByteArray): TimestampBinary {
        val binary = delegate.getTimeStampResponse(digestAlgorithm, digest)
        val token = binary.bytes
        // A response that cannot be parsed as a token is treated as not covering the digest.
        val imprint = runCatching { TimeStampToken(CMSSignedData(token)).timeStampInfo.messageImprintDigest }
            .getOrNull() ?: throw IllegalStateException("timestamp response does not cover this signature")
        // isEqual is false when lengths differ, for example a 32-byte digest against a 48-byte
        // imprint.
        if (!MessageDigest.isEqual(imprint, digest)) {
            throw IllegalStateException("timestamp response does not cover this signature")
        }
        // This runs only once the token covers this digest. A failure throws IllegalStateException
        // instead of returning the response.
        check(TimestampTrust.isCertified(token, anchors)) { "timestamp response is not certified by a pinned authority" }
        return binary
    }
}
