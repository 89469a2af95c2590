/*
 * Signs with the card key choice against a local timestamp authority started for each test
 * instance, and checks the notice, PIN and timestamp-trust paths. card builds a controller whose
 * timestamp source wraps that server in a VerifiedTspSource pinned to the given anchors.
 * signWithPin then runs one full round without touching the notice, so it relies on the notice
 * having been confirmed already.
 */
package be.telrara.desktop

import be.telrara.signing.PadesVerifier
import be.telrara.signing.TimestampTrust
import be.telrara.signing.VerifiedTspSource
import be.telrara.stubs.TimestampAuthority
import eu.europa.esig.dss.service.tsp.OnlineTSPSource
import java.io.File
import java.security.cert.X509Certificate
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Signing with the card, here the SoftHSM token that stubs/eid-token.sh sets up (PIN 1234). */
class EidTest {
    @TempDir
    lateinit var dir: File

    private val tsa = TimestampAuthority()
    /**
     * Port 0 lets the server pick a free port, which card reads back from the server's address.
     */
    private val server = tsa.serve(0)

    /**
     * Stops the server after each test so ports are freed.
     */
    @AfterTest
    fun stop() = server.stop(0)

    /**
     * The lambda is handed over as the timestamp source factory, so the anchors are chosen per
     * test.
     */
    private fun card(anchors: List<X509Certificate>) = controller(dir, keyChoice = KeyChoice.EID) {
        VerifiedTspSource(OnlineTSPSource("http://127.0.0.1:${server.address.port}/connect"), anchors)
    }.opened(dir)

    /** Signs, answers the PIN dialog with [pin] and waits until signing ends. */
    private fun SealController.signWithPin(pin: String?) {
        sign { File(dir, it) }
        awaitUntil("the PIN is asked") { pinRequest != null }
        answerPin(pin?.toCharArray())
        awaitUntil("signing ends") { !busy }
    }

    @Test
    fun theCardSignsAfterTheNoticeAndItsPinWithACertifiedTimestamp() {
        val c = card(listOf(tsa.caCertificate))
        c.sign { File(dir, it) }
        // On the first card signing the notice is raised instead, and no work starts until it is
        // confirmed.
        assertTrue(c.eidNoticePending)
        assertFalse(c.busy)
        c.confirmEidNotice()
        awaitUntil("the PIN is asked") { c.pinRequest != null }
        c.answerPin("1234".toCharArray())
        awaitUntil("signing ends") { !c.busy }
        assertNull(c.error)
        with(c.checks!!.single()) {
            assertEquals("Alice Test", signerName)
            assertTrue(intact)
            assertNotNull(timestampTime)
        }
        // The written file is verified again with the test CA as anchor, so the timestamp counts
        // as certified.
        assertTrue(PadesVerifier.verify(c.signedFile!!.readBytes(), listOf(tsa.caCertificate)).single().timestampCertified)
        // A card signature gives a record without the demo flag.
        assertFalse(c.lastResult!!.record.demo)

        // The notice came once; a wrong PIN and a cancelled one have their own messages.
        c.signWithPin("0000")
        assertEquals(c.tr("error.pin_incorrect"), c.error)
        c.signWithPin(null)
        assertEquals(c.tr("error.pin_cancelled"), c.error)
        // Later rounds did not raise the notice again.
        assertFalse(c.eidNoticePending)
    }

    @Test
    fun aTimestampOutsideThePinnedAuthoritiesIsRefused() {
        // The test CA is not among TimestampTrust.BOSA, so the verified source rejects the token
        // and signing stops without a result.
        val c = card(TimestampTrust.BOSA)
        c.confirmEidNotice()
        c.signWithPin("1234")
        assertEquals(c.tr("error.timestamp_unavailable"), c.error)
        assertNull(c.lastResult)
    }
}
