/*
 * Checks publishing seals to a local registry stub and withdrawing them, through the controller.
 * publishing points the verification base at the stub, enables publishing and accepts the terms
 * before any signing. Publication finishes within signInto, so the publish message is read right
 * after it, while withdrawal runs in the background and is polled. The local seal registry's
 * published flag and withdrawal code are checked against what the stub stored.
 */
package be.telrara.desktop

import be.telrara.stubs.RegistryServer
import java.io.File
import java.time.Instant
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PublishTest {
    @TempDir
    lateinit var dir: File

    /**
     * Port 0 picks a free port, read back as registry.port; the stub is stopped after each test.
     */
    private val registry = RegistryServer(0)

    @AfterTest
    fun stop() = registry.stop()

    private fun publishing(c: SealController) = c.apply {
        updateVerificationBase("http://127.0.0.1:${registry.port}")
        enablePublishing(true)
        acceptTerms(true)
    }

    @Test
    fun aSealIsPublishedThenWithdrawn() {
        val c = publishing(controller(dir).opened(dir))
        // Retention set before signing is sent to the registry and sets the local publishedUntil.
        c.setRetention(24)
        c.signInto(dir)
        val sealId = c.lastResult!!.record.sealId
        assertEquals("Published in the registry for 24 months.", c.publishMessage)
        val published = registry.stored(sealId)!!
        assertEquals(24, published.retentionMonths)
        assertEquals("Démo Telrara", published.seal.displayName)
        val record = c.workflow.registry.find(sealId)!!
        assertTrue(record.published)
        assertEquals(published.withdrawalCode, record.withdrawalCode)
        // Twenty-four months is about 730 days, so 700 days shows a long period with margin for
        // month lengths.
        assertTrue(Instant.parse(record.publishedUntil).isAfter(Instant.now().plusSeconds(700L * 24 * 3600)))
        assertTrue(c.workflowRecordPublished())

        c.withdrawLast()
        awaitUntil("withdrawn") { c.publishMessage == c.tr("withdraw.ok") }
        assertNull(registry.stored(sealId))
        assertFalse(c.workflowRecordPublished())
        // Its code went with the publication.
        c.withdrawLast()
        // This is asserted without waiting, so the no-code answer is set before withdrawLast
        // returns.
        assertEquals(c.tr("withdraw.no_code", "contact@registry.example"), c.publishMessage)
    }

    @Test
    fun refusalsAndFailuresGiveTheirMessages() {
        // A fixed clock gives the same document the same seal id twice.
        val fixed = Instant.parse("2026-12-16T10:00:00Z")
        val c = publishing(controller(dir, SealWorkflow(SealRegistry(File(dir, "seals.json")), clock = { fixed })).opened(dir))
        c.signInto(dir)
        val sealId = c.lastResult!!.record.sealId
        assertNotNull(registry.stored(sealId))
        // The same seal id is sent again, and the stub already holds it, so the controller reports
        // a conflict.
        c.signInto(dir)
        assertEquals(sealId, c.lastResult!!.record.sealId)
        assertEquals(c.tr("publish.failed_conflict"), c.publishMessage)

        // A wrong local code makes the registry refuse the withdrawal, and the stored seal stays.
        c.workflow.registry.markPublished(sealId, true, "WRONG-CODE")
        c.withdrawLast()
        awaitUntil("refused") { c.publishMessage == c.tr("withdraw.failed_forbidden") }
        assertNotNull(registry.stored(sealId))

        // With the terms withdrawn, signing still works but publishing is refused with the terms
        // message.
        c.acceptTerms(false)
        c.signInto(dir)
        assertEquals(c.tr("publish.terms_required"), c.publishMessage)

        c.acceptTerms(true)
        // With the stub stopped, publishing fails as unreachable while signing still succeeds.
        registry.stop()
        c.signInto(dir)
        assertEquals(c.tr("publish.failed_unreachable"), c.publishMessage)
    }
}
