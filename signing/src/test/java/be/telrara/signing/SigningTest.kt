/*
 * Tests the signing module underneath the desktop controller. PadesSigner signs with the demo
 * token and PadesVerifier checks integrity, coverage and how a document compares with a recorded
 * hash. VerifiedTspSource and TimestampTrust accept only timestamps certified by the given anchors
 * and covering the digest that was asked for. Tokens without a signing key and stamps outside the
 * page are refused. The fixtures are one blank 612 by 792 point page and a small blank PNG used as
 * the stamp image.
 */
package be.telrara.signing

import be.telrara.core.PageSize
import be.telrara.core.Placement
import be.telrara.core.StampRect
import be.telrara.stubs.TestCertificates
import be.telrara.stubs.TimestampAuthority
import eu.europa.esig.dss.enumerations.DigestAlgorithm
import eu.europa.esig.dss.service.tsp.OnlineTSPSource
import eu.europa.esig.dss.spi.x509.tsp.TSPSource
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date
import java.util.HexFormat
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.bouncycastle.asn1.x509.KeyUsage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SigningTest {
    /**
     * Matches PDFBox's default page size, so the default rect fits the page in pdf.
     */
    private val page = PageSize(612f, 792f)
    private val rect = Placement.defaultFor(0, page, 1f)
    private val pdf = PDDocument().use { d -> d.addPage(PDPage()); ByteArrayOutputStream().also(d::save).toByteArray() }
    /**
     * A 22 by 9 image with every pixel left at zero, so it is all black.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(22, 9, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Chooses the signing entry from the demo token and names the signer from its certificate; a
     * null timestamp source signs without a timestamp.
     */
    private fun sign(timestamp: TSPSource? = null): ByteArray = DemoKey().open().use { token ->
        val key = SigningCertificates.chooseSigningEntry(token.keys)
        val name = SigningCertificates.displayName(key.certificate.certificate)
        PadesSigner.sign(PadesSigner.Request(pdf, token, key, name, "Read and approved", png, rect, page, Date(), timestamp))
    }

    /**
     * Lowercase hex of SHA-256, the form compareDocument takes as the recorded hash.
     */
    private fun sha256(bytes: ByteArray) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    @Test
    fun aDemoSignatureVerifiesAndLaterChangesShow() {
        val signed = sign()
        val checks = PadesVerifier.verify(signed)
        with(checks.single()) {
            assertTrue(intact)
            assertEquals("Démo Telrara", signerName)
            assertFalse(trusted)
            // The signature's byte range reaches the end of the file, so the whole document is
            // covered.
            assertTrue(coversWholeDocument)
            assertEquals("Read and approved", reason)
        }
        assertFalse(PadesVerifier.modifiedAfterLastSignature(checks))
        // A trailing newline alone still compares as exact against the signed file's hash.
        assertEquals(PadesVerifier.DocumentComparison.EXACT, PadesVerifier.compareDocument(signed + "\n".toByteArray(), checks, sha256(signed)))

        val extended = signed + "\n% appended\n".toByteArray()
        val extendedChecks = PadesVerifier.verify(extended)
        // After appended content the signature no longer covers the whole file, and the verifier
        // reports a change after the last signature.
        assertFalse(extendedChecks.single().coversWholeDocument)
        assertTrue(PadesVerifier.modifiedAfterLastSignature(extendedChecks))
        // The recorded hash matches the signed part, so this is a sealed document extended later.
        assertEquals(PadesVerifier.DocumentComparison.SEALED_THEN_EXTENDED, PadesVerifier.compareDocument(extended, extendedChecks, sha256(signed)))
        // The unsigned PDF's hash matches neither part, so the result is different.
        assertEquals(PadesVerifier.DocumentComparison.DIFFERENT, PadesVerifier.compareDocument(extended, extendedChecks, sha256(pdf)))
        // A hash that is not hex gives different rather than an exception.
        assertEquals(PadesVerifier.DocumentComparison.DIFFERENT, PadesVerifier.compareDocument(signed, checks, "not hex"))

        // A byte of the signed header's binary comment changed.
        val tampered = signed.copyOf().also { it[10] = (it[10] + 1).toByte() }
        // Changing one signed byte breaks integrity while the signature is still found.
        assertFalse(PadesVerifier.verify(tampered).single().intact)
    }

    @Test
    fun timestampsCountOnlyWhenTheirAnchorCertifiesThem() {
        val tsa = TimestampAuthority()
        val server = tsa.serve(0)
        try {
            val online = OnlineTSPSource("http://127.0.0.1:${server.address.port}/connect")
            // Anchored on the test authority's own CA, so its tokens pass.
            val ownCa = VerifiedTspSource(online, listOf(tsa.caCertificate))
            val digest = MessageDigest.getInstance("SHA-256").digest(pdf)
            val token = ownCa.getTimeStampResponse(DigestAlgorithm.SHA256, digest).bytes
            assertTrue(TimestampTrust.isCertified(token, listOf(tsa.caCertificate)))
            // The same token is not certified under TimestampTrust.BOSA, since the test CA is not
            // among those anchors.
            assertFalse(TimestampTrust.isCertified(token, TimestampTrust.BOSA))
            val refused = assertFailsWith<IllegalStateException> {
                VerifiedTspSource(online, TimestampTrust.BOSA).getTimeStampResponse(DigestAlgorithm.SHA256, digest)
            }
            // The verified source throws, so no uncertified token reaches the signature.
            assertTrue("not certified" in refused.message!!)
            // This source timestamps a fixed 32-byte array instead of the digest it was asked for.
            val otherDigest = TSPSource { alg, _ -> online.getTimeStampResponse(alg, ByteArray(32)) }
            val uncovered = assertFailsWith<IllegalStateException> {
                VerifiedTspSource(otherDigest, listOf(tsa.caCertificate)).getTimeStampResponse(DigestAlgorithm.SHA256, digest)
            }
            // A certified token for another digest is still refused, since it does not cover the
            // request.
            assertTrue("does not cover" in uncovered.message!!)

            // Signing through the verified source embeds the certified timestamp in the signature.
            val signed = sign(ownCa)
            with(PadesVerifier.verify(signed, listOf(tsa.caCertificate)).single()) {
                assertNotNull(timestampTime)
                assertTrue(timestampCertified)
                assertEquals("Telrara Test", timestampAuthority)
            }
            // Without the test CA as anchor, the same embedded timestamp is not counted as
            // certified.
            assertFalse(PadesVerifier.verify(signed).single().timestampCertified)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aTokenWithoutSignatureKeyAndAStampOffThePageAreRefused() {
        val key = TestCertificates.keyPair()
        // The only key's certificate has the digital-signature usage but an authentication
        // subject, and the chooser finds no signing entry in it.
        val cert = TestCertificates.issue("CN=Jan Peeters (Authentication),C=BE", key.public, null, key.private, KeyUsage.digitalSignature)
        val password = "test".toCharArray()
        val p12 = ByteArrayOutputStream().also {
            // The entry lives only in an in-memory PKCS12 store saved to bytes under the password
            // "test".
            KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("auth", key.private, password, arrayOf(cert)) }.store(it, password)
        }.toByteArray()
        KeyStoreSignatureTokenConnection(p12, "PKCS12", KeyStore.PasswordProtection(password)).use { token ->
            assertFailsWith<NoSigningKeyException> { SigningCertificates.chooseSigningEntry(token.keys) }
        }
        // The default rect fits; a rect outside the page bounds and a page index past the single
        // page are both refused.
        assertTrue(PadesSigner.checkPlacement(pdf, rect, page))
        assertFalse(PadesSigner.checkPlacement(pdf, StampRect(0, 500f, 20f, 220f, 88f), page))
        assertFalse(PadesSigner.checkPlacement(pdf, rect.copy(pageIndex = 1), page))
    }
}
