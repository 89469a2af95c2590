package be.telrara.signing

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.tsp.TimeStampToken

/**
 * Certification of RFC 3161 time-stamp tokens against pinned authorities. A token is only trusted
 * when the certificate that signed it is a time-stamping certificate issued by one of the pinned
 * anchors, and that certificate actually signed the token.
 */
object TimestampTrust {

    /** The pinned BOSA RFC 3161 CA certificates, loaded from the jar. */
    val BOSA: List<X509Certificate> by lazy {
        TimestampTrust::class.java.getResourceAsStream("bosa-timestamp-ca.pem")!!.use { input ->
            CertificateFactory.getInstance("X.509").generateCertificates(input).map { it as X509Certificate }
        }
    }

    /**
     * Is [token] (a DER RFC 3161 `TimeStampToken`) certified by one of [anchors]?
     * True only when the signer certificate is valid at the token's generation time, carries the
     * id-kp-timeStamping EKU, is issued by an anchor, and actually signed the token. Never throws:
     * any failure is "not certified".
     */
    fun isCertified(token: ByteArray, anchors: List<X509Certificate>): Boolean = runCatching {
        val tst = TimeStampToken(CMSSignedData(token))
        // getMatches(null) returns every embedded certificate. A token whose signer is not
        // embedded is not certified.
        val signer = tst.certificates.getMatches(null)
            .firstOrNull { tst.sid.match(it) }
            ?.let { JcaX509CertificateConverter().getCertificate(it) }
            ?: return@runCatching false
        // Throws when the signer certificate was not valid at genTime, and the outer runCatching
        // turns that into false.
        signer.checkValidity(tst.timeStampInfo.genTime)
        // A certificate with no EKU extension yields null here and is not treated as
        // time-stamping.
        val timestamping = signer.extendedKeyUsage?.contains(KeyPurposeId.id_kp_timeStamping.id) ?: false
        if (timestamping && anchors.any { issuedBy(signer, it) }) {
            // Verify the token's signature with the signer certificate; throws if it does not hold.
            tst.validate(JcaSimpleSignerInfoVerifierBuilder().build(signer))
            true
        } else {
            false
        }
    }.getOrDefault(false)

    private fun issuedBy(cert: X509Certificate, anchor: X509Certificate): Boolean {
        // An anchor that signed the token itself counts as its own issuer, without checking its
        // own signature.
        if (cert == anchor) return true
        // Names must match before the costlier signature check, so a mismatch is rejected
        // outright.
        if (cert.issuerX500Principal != anchor.subjectX500Principal) return false
        return runCatching {
            cert.verify(anchor.publicKey)
            true
        }.getOrDefault(false)
    }
}
