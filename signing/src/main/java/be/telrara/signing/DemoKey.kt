/*
 * Builds a throwaway EC signing identity in memory and exposes it as a DSS signature token. On the
 * first open, generatePkcs12 creates a P-256 key pair and a self-signed certificate valid for one
 * year from validFrom. It then serializes the key and certificate into a password-protected
 * PKCS#12 byte array. Each open wraps those cached bytes in a new
 * KeyStoreSignatureTokenConnection, unlocked with the same PASSWORD.
 */
package be.telrara.signing

import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection
import eu.europa.esig.dss.token.SignatureTokenConnection
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * A bundled self-signed demo key, generated in memory at runtime.
 *
 * The key and its certificate are kept as an in-memory PKCS#12 that DSS loads
 * through a JCA [eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection].
 */
class DemoKey(
    private val validFrom: Instant = Instant.now().minusSeconds(VALID_FROM_MARGIN_SECONDS),
) : SigningKeySource {

    /**
     * Lazy, so the key is generated once per instance, on the first open, and reused afterwards;
     * two DemoKey instances hold different keys.
     */
    private val p12: ByteArray by lazy { generatePkcs12(validFrom) }

    override fun open(): SignatureTokenConnection =
        KeyStoreSignatureTokenConnection(p12, "PKCS12", KeyStore.PasswordProtection(PASSWORD))

    companion object {
        /** By default the demo certificate starts valid 60 seconds before now. */
        private const val VALID_FROM_MARGIN_SECONDS = 60L
        // The certificate expires at validFrom plus 365 days; with the default 60-second margin,
        // that is 60 seconds short of a year from construction.
        private val DEMO_VALIDITY: Duration = Duration.ofDays(365)

        /** Arbitrary, non-secret password protecting the in-memory PKCS#12. */
        private val PASSWORD: CharArray = "demo".toCharArray()

        private fun generatePkcs12(validFrom: Instant): ByteArray {
            val keyPair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()

            val subject = X500Name("CN=Démo Telrara (Signature),GIVENNAME=Démo,SURNAME=Telrara,C=BE")

            // Issuer equals subject, so the certificate is self-signed, and its serial comes from
            // System.nanoTime. The critical key usage allows only digitalSignature and
            // nonRepudiation.
            val builder = JcaX509v3CertificateBuilder(
                subject,
                BigInteger.valueOf(System.nanoTime()),
                Date.from(validFrom),
                Date.from(validFrom.plus(DEMO_VALIDITY)),
                subject,
                keyPair.public,
            ).addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.nonRepudiation))
                .addExtension(
                    Extension.subjectKeyIdentifier,
                    false,
                    JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.public),
                )

            // Signs the certificate with the pair's own private key.
            val certificate = JcaX509CertificateConverter().getCertificate(
                builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)),
            )

            val keyStore = KeyStore.getInstance("PKCS12").apply {
                // An empty load is required before entries can be added.
                load(null, null)
                // Stores the private key under alias "demo" with a one-certificate chain.
                setKeyEntry("demo", keyPair.private, PASSWORD, arrayOf<Certificate>(certificate))
            }
            // Open must supply this same PASSWORD to read the store back.
            return ByteArrayOutputStream().also { keyStore.store(it, PASSWORD) }.toByteArray()
        }
    }
}
