/*
 * Checks the core rules against fixed inputs: stamp placement and scale on an A4 page, intent
 * problems and reason text, verification addresses, id and code formats, signer names, and that
 * every language has every English key.
 */
package be.telrara.core

import be.telrara.core.i18n.Tr
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CoreRulesTest {
    /**
     * A4 in points; at scale 1 the stamp is 220 by 88.
     */
    private val a4 = PageSize(595f, 842f)

    private fun assertOnPage(r: StampRect, page: PageSize) {
        assertTrue(r.xPt >= 0 && r.yPt >= 0 && r.xPt + r.widthPt <= page.widthPt && r.yPt + r.heightPt <= page.heightPt, "$r")
    }

    @Test
    fun placementKeepsTheStampWholeAndWithinItsScale() {
        // Bottom right at scale 1: x = 28 + 2·(595 − 220 − 56)/2 = 347, so the right edge is at
        // 567, 28 from the page's edge, and the top offset is 842 − 28 − 88 = 726.
        val start = Placement.defaultFor(0, a4, 1f)
        assertEquals(StampPosition.BOTTOM_RIGHT, Placement.zoneOf(start, a4))
        assertEquals(a4.widthPt - Placement.MARGIN_PT, start.xPt + start.widthPt)
        assertEquals(a4.heightPt - Placement.MARGIN_PT - start.heightPt, Placement.topOffsetPt(start, a4))
        // Pushed or clicked past an edge, the stamp stops at it.
        assertOnPage(Placement.moved(start, a4, 1000f, -1000f), a4)
        // A click at the preview's top left centres the stamp at (0, 842); fit pushes it to x 0
        // and y 754, so its top meets the page's top.
        val corner = Placement.fromPreviewClick(0, 0f, 0f, 100f, 141f, a4, 1f)
        assertEquals(0f, corner.xPt)
        assertEquals(a4.heightPt, corner.yPt + corner.heightPt)
        val clicked = Placement.fromPreviewClick(0, 50f, 70.5f, 100f, 141f, a4, 1f)
        assertEquals(a4.widthPt / 2, clicked.xPt + clicked.widthPt / 2, 0.01f)
        assertEquals(a4.heightPt / 2, clicked.yPt + clicked.heightPt / 2, 0.01f)
        // Preset positions land in their own zone.
        StampPosition.entries.forEach { assertEquals(it, Placement.zoneOf(Placement.atPosition(0, a4, 2f, it), a4)) }
        // Moved to (47, 628), the stamp is 117 points from TOP_LEFT (19 + 98), nearer than any
        // other preset.
        assertEquals(StampPosition.TOP_LEFT, Placement.zoneOf(Placement.moved(start, a4, -300f, 600f), a4))
        // The scale stays between 0.75 and what the page allows.
        assertEquals(0.75f, Placement.scaleOf(Placement.resized(start, a4, 0.1f)))
        assertEquals(2f, Placement.scaleOf(Placement.resized(start, a4, 9f)))
        // On 300 by 200 points the width limits the scale to (300 − 56)/220 ≈ 1.11, below MAX.
        val small = PageSize(300f, 200f)
        assertEquals(StampScale.maxFor(small), Placement.scaleOf(Placement.resized(Placement.defaultFor(0, small, 1f), small, 9f)))
        // Dragging the corner keeps the upper left corner.
        val topLeft = Placement.atPosition(0, a4, 1f, StampPosition.TOP_LEFT)
        // With a 595 by 842 preview, pixels equal points: the corner lies 330 right of x 28 and
        // 132 below the top at 814, so both axes ask for 1.5.
        val dragged = Placement.resizedByCorner(topLeft, a4, 595f, 842f, topLeft.xPt + 330f, Placement.MARGIN_PT + 132f)
        assertEquals(1.5f, Placement.scaleOf(dragged), 0.01f)
        assertEquals(topLeft.xPt, dragged.xPt)
        assertEquals(Placement.MARGIN_PT, Placement.topOffsetPt(dragged, a4), 0.01f)
        assertOnPage(dragged, a4)
        assertTrue(Placement.keyStepPt(true) > Placement.keyStepPt(false))
    }

    @Test
    fun intentProblemsFollowTheMention() {
        assertEquals(emptyList(), SignatureIntent(Mention.AGREED, "ref").problems())
        assertEquals(listOf(IntentProblem.RESERVATIONS_FORBIDDEN), SignatureIntent(Mention.AGREED, reservations = "no").problems())
        assertEquals(listOf(IntentProblem.RESERVATION_TYPE_REQUIRED), SignatureIntent(Mention.AGREED_WITH_RESERVATIONS, reservations = "art. 3").problems())
        val reserved = SignatureIntent(Mention.AGREED_WITH_RESERVATIONS, "Ref 7", "", ReservationType.CLAUSE_REFUSAL)
        assertEquals(emptyList(), reserved.problems())
        assertTrue(reserved.hasReservations)
        assertEquals("Read and approved with reservations (refusal of a clause) — Ref 7", reserved.reasonText(Tr("en")))
    }

    @Test
    fun verificationBasesAreCheckedAndLocalOnesFound() {
        assertTrue(VerificationUrl.isValidBase(" https://seal-registry.example/ "))
        assertTrue(VerificationUrl.isValidBase("http://127.0.0.1:8080"))
        // Rejected: http to a public host, another scheme, no host, a query, no scheme, and empty
        // text.
        listOf("http://registry.example", "ftp://x.example", "https://", "https://x.example/?q=1", "registry", "").forEach {
            assertFalse(VerificationUrl.isValidBase(it), it)
        }
        listOf("http://localhost:1", "https://10.1.2.3", "https://192.168.0.9", "https://172.20.0.1", "https://[::1]/", "https://nas.local").forEach {
            assertTrue(VerificationUrl.isLocalBase(it), it)
        }
        // fc.example starts like a private IPv6 address but has no colon, so it is not local;
        // 172.32 is past the 16–31 range.
        listOf("https://172.32.0.1", "https://seal-registry.example", "https://fc.example").forEach {
            assertFalse(VerificationUrl.isLocalBase(it), it)
        }
        val url = VerificationUrl.of("https://seal-registry.example/", "ABCDEFGHIJKL", "MNOPQRSTUVWXYZ23")
        // Base32 has no '-', so the last dash comes before the access key even when the host holds
        // dashes.
        assertEquals("https://seal-registry.example/v/ABCDEFGHIJKL", url.substringBeforeLast('-'))
        assertEquals("seal-registry.example", VerificationUrl.displayAddress("https://seal-registry.example/"))
    }

    @Test
    fun idsKeysAndCodesHaveTheirFormats() {
        val digest = ByteArray(32) { it.toByte() }
        assertEquals("AAAQEAYEAUDA", SealId.fromDigest(digest))
        // Ten 0xFF bytes are 80 bits, sixteen characters of value 31.
        assertEquals(16, AccessKey.fromRandom(ByteArray(10) { -1 }).length)
        assertEquals("7777777777777777", AccessKey.fromRandom(ByteArray(10) { -1 }))
        // 17 bytes are 136 bits, 28 characters with the last one padded, so seven groups of four.
        val code = PublicationRules.withdrawalCode(ByteArray(17) { 7 })
        assertTrue(code.matches(Regex("[A-Z2-7]{4}(-[A-Z2-7]{4}){6}")), code)
        assertTrue(Retention.isValid(12) && !Retention.isValid(13))
        // With no given name or surname, the common name is used with its eID role removed.
        assertEquals("Démo Telrara", SignerName.display(null, null, "Démo Telrara (Signature)"))
        assertEquals("Jan Peeters", SignerName.display("Jan", "Peeters", "x"))
    }

    @Test
    fun everyLanguageHasEveryText() {
        // Keys are the text before '=' on each line of the English file; Tr returns the key itself
        // when a text is missing.
        val keys = Tr::class.java.getResourceAsStream("messages_en.properties")!!.reader().readLines().map { it.substringBefore('=') }
        listOf("fr", "nl", "en").forEach { lang ->
            val tr = Tr.forLocale("$lang-BE")
            assertEquals(lang, tr.language)
            keys.forEach { assertTrue(tr(it) != it, "$lang: $it") }
        }
        // A language without texts falls back to English.
        assertEquals("en", Tr("de").language)
    }
}
