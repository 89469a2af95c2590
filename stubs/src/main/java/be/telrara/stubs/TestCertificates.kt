// Stand-in: a throw-away test PKI for the stand-ins in stubs/ and for tests. No real authority
// can be had here; nothing made with it is trusted by the program's pinned authorities.
package be.telrara.stubs

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Makes P-256 keys and certificates for tests and stand-ins. */
object TestCertificates {
    fun keyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * A certificate for [key], signed by [issuerKey] in the name of [issuer] (self-signed when it
     * is null). [keyUsage] takes BouncyCastle's [KeyUsage] bits; [timestamping] adds the critical
     * id-kp-timeStamping extended key usage that a time-stamping unit needs.
     */
    fun issue(
        subject: String,
        key: PublicKey,
        issuer: X509Certificate?,
        issuerKey: PrivateKey,
        keyUsage: Int,
        ca: Boolean = false,
        timestamping: Boolean = false,
    ): X509Certificate {
        val from = Instant.now().minus(Duration.ofHours(1))
        val builder = JcaX509v3CertificateBuilder(
            issuer?.let { X500Name.getInstance(it.subjectX500Principal.encoded) } ?: X500Name(subject),
            BigInteger(64, SecureRandom()),
            Date.from(from),
            Date.from(from.plus(Duration.ofDays(365))),
            X500Name(subject),
            key,
        ).addExtension(Extension.keyUsage, true, KeyUsage(keyUsage))
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        if (timestamping) builder.addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)))
    }

    fun pem(certificate: X509Certificate): String =
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
            "\n-----END CERTIFICATE-----\n"
}
