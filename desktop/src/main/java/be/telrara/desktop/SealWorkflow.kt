/*
 * Turns a PDF and the signer's intent into a signed, stamped PDF and a local record. sign refuses
 * bad input against the original bytes, then opens the key source and, holding its token, adds the
 * ANNEXE, hashes, dates, derives the seal id and QR target, draws the stamp, signs and saves the
 * record. Clock, zone and access-key source are constructor parameters with system defaults.
 */
package be.telrara.desktop

import be.telrara.core.AccessKey
import be.telrara.core.Placement
import be.telrara.core.PublishedSeal
import be.telrara.core.SealId
import be.telrara.core.SealRecord
import be.telrara.core.SignatureIntent
import be.telrara.core.StampRect
import be.telrara.core.StampText
import be.telrara.core.VerificationUrl
import be.telrara.core.i18n.Tr
import be.telrara.signing.DemoKey
import be.telrara.signing.PadesSigner
import be.telrara.signing.SigningCertificates
import be.telrara.signing.SigningKeySource
import be.telrara.stamp.ArmorialQrImage
import be.telrara.stamp.PdfFiles
import be.telrara.stamp.StampImage

import eu.europa.esig.dss.spi.x509.tsp.TSPSource

import java.awt.image.BufferedImage
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.HexFormat
import java.util.Locale

/**
 * Engendre la clé d'accès d'un telrara à partir de dix octets aléatoires, mise en forme par [AccessKey].
 */
fun newAccessKey(): String {
    // Ten bytes are 80 bits, exactly sixteen base32 characters with no leftover bits.
    val bytes = ByteArray(10)
    SecureRandom().nextBytes(bytes)
    return AccessKey.fromRandom(bytes)
}

/**
 * The create-seal use case, with the clock, time zone and access-key source injected.
 *
 * The order of the steps:
 * 1. `intent.problems()` — the first problem refuses the request;
 * 2. [PdfFiles.withAnnex] → `digest` — the ANNEXE is baked into the bytes that get hashed and
 *    signed;
 * 3. the seal is dated to the second.
 *
 * `seal_id` is the digest of `digest ∥ signed_at_utc`: deterministic once the instant is
 * fixed, and a function of the document content, never of the file's name.
 */
class SealWorkflow(
    val registry: SealRegistry,
    private val clock: () -> Instant = { Instant.now().truncatedTo(ChronoUnit.SECONDS) },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val accessKeys: () -> String = { newAccessKey() },
) {
    // Carries only a message key, such as problem.stamp_overlaps, which is also the exception's
    // message.
    class Refused(
        val messageKey: String,
    ) : Exception(messageKey)

    data class Input(
        val documentName: String,
        val pdf: ByteArray,
        val intent: SignatureIntent,
        val rect: StampRect,
        val drawing: BufferedImage?,
        val verificationBase: String,
        val tr: Tr,
    )

    data class Output(
        /** The signed PDF. */
        val signedPdf: ByteArray,
        val record: SealRecord,
        val stamp: BufferedImage,
        val publishable: PublishedSeal,
        val accessKey: String,
    )

    // Every Refused is thrown before the key source is opened, so a refused request never touches
    // the token.
    fun sign(
        input: Input,
        keySource: SigningKeySource,
        timestamp: TSPSource? = null,
    ): Output {
        input.intent.problems().firstOrNull()?.let { throw Refused(it.messageKey) }
        if (!VerificationUrl.isValidBase(input.verificationBase)) {
            throw Refused("problem.invalid_base_url")
        }
        /**
         * Reservations need an ANNEXE written into the PDF, which is refused for a PDF that
         * PdfFiles reports as signed; without reservations such a PDF can still be sealed.
         */
        if (input.intent.hasReservations && PdfFiles.isSigned(input.pdf)) {
            throw Refused("problem.annex_on_signed_pdf")
        }

        /**
         * A page index outside the document gives the same refusal as a stamp that
         * PadesSigner.checkPlacement rejects.
         */
        val originalPage =
            PdfFiles.pageSizes(input.pdf).getOrNull(input.rect.pageIndex)
                ?: throw Refused("problem.stamp_overlaps")
        if (!PadesSigner.checkPlacement(input.pdf, input.rect, originalPage)) {
            throw Refused("problem.stamp_overlaps")
        }

        keySource.open().use { token ->
            val signer = SigningCertificates.chooseSigningEntry(token.keys)
            val signerName = SigningCertificates.displayName(signer.certificate.certificate)

            // 1. The ANNEXE goes into the document before anything is hashed or signed.
            val preparedPdf = PdfFiles.withAnnex(input.pdf, input.tr, signerName, input.intent)
            // The digest is of the prepared bytes, annex included, before the signature is added;
            // the record keeps it as lowercase hex.
            val digest = PdfFiles.sha256(preparedPdf)
            // Truncated again because an injected clock may return fractions of a second;
            // Instant.toString then has none, and the same text feeds the id, the record and the
            // published seal.
            val signedAt = clock().truncatedTo(ChronoUnit.SECONDS)
            // The raw 32 digest bytes, not their hex, are followed by the instant's text and
            // hashed again.
            val sealId = SealId.fromDigest(PdfFiles.sha256(digest + signedAt.toString().encodeToByteArray()))
            // Drawn once; it reaches the QR target, the stamp text and the output, and is kept in
            // the record only inside verificationUrl.
            val accessKey = accessKeys()
            val verificationUrl = VerificationUrl.of(input.verificationBase, sealId, accessKey)

            // Only the key source's type marks a demonstration, which adds a stamp line, sets the
            // stamp image's demonstration mode and the demo flags.
            val demo = keySource is DemoKey
            val stampLines =
                StampText.lines(
                    tr = input.tr,
                    signer = signerName,
                    intent = input.intent,
                    date = formatDate(signedAt, input.tr),
                    sealId = sealId,
                    verificationAddress = VerificationUrl.displayAddress(input.verificationBase),
                    demonstration = demo,
                    accessKey = accessKey,
                )
            val qr = ArmorialQrImage.render(verificationUrl, input.drawing)
            // The stamp image is drawn at the rectangle's own scale, its width over 220 points:
            // 330 points wide gives 1.5.
            val stamp = StampImage.render(qr, stampLines, scale = Placement.scaleOf(input.rect), demonstration = demo)

            // Read from the prepared bytes, which are what PadesSigner signs, rather than from the
            // original checked above.
            val pageSize = PdfFiles.pageSizes(preparedPdf)[input.rect.pageIndex]
            val signedPdf =
                PadesSigner.sign(
                    PadesSigner.Request(
                        pdf = preparedPdf,
                        token = token,
                        key = signer,
                        signerName = signerName,
                        reason = input.intent.reasonText(input.tr),
                        stampPng = StampImage.png(stamp),
                        rect = input.rect,
                        page = pageSize,
                        signingDate = Date.from(signedAt),
                        timestamp = timestamp,
                    ),
                )

            val record =
                SealRecord(
                    sealId = sealId,
                    digest = HexFormat.of().formatHex(digest),
                    mention = input.intent.mention,
                    reservationType = input.intent.reservationType,
                    signedAt = signedAt.toString(),
                    verificationUrl = verificationUrl,
                    demo = demo,
                )
            // Saved before the output is returned, replacing any earlier record with the same id;
            // published stays false until markPublished.
            registry.add(record)

            // The published digest is of the signed bytes, so it differs from the record's digest
            // of the prepared bytes.
            return Output(
                signedPdf = signedPdf,
                record = record,
                stamp = stamp,
                publishable =
                    PublishedSeal(
                        sealId = sealId,
                        displayName = signerName,
                        mentionText = input.intent.mentionText(input.tr),
                        reservationType = input.intent.reservationType,
                        signedAt = signedAt.toString(),
                        demo = record.demo,
                        // Lowercase hex digest of the signed PDF.
                        pdfDigest = HexFormat.of().formatHex(PdfFiles.sha256(signedPdf)),
                    ),
                accessKey = accessKey,
            )
        }
    }

    // Medium date and short time in the Belgian locale of the Tr language, shown in the injected
    // zone rather than UTC.
    fun formatDate(
        instant: Instant,
        tr: Tr,
    ): String =
        DateTimeFormatter
            .ofLocalizedDateTime(
                FormatStyle.MEDIUM,
                FormatStyle.SHORT,
            ).withLocale(Locale.of(tr.language, "BE"))
            .withZone(zone)
            .format(instant)
}
