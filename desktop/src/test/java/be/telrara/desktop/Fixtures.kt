/*
 * Shared helpers build a SealController wired as the program wires it, with in-memory settings, a
 * registry file in the test directory and background dispatchers. Tests chain
 * controller(dir).opened(dir) and then use signInto, or awaitUntil on the controller's state,
 * because its work finishes on other threads.
 */
package be.telrara.desktop

import eu.europa.esig.dss.spi.x509.tsp.TSPSource
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Settings kept in memory, in English. */
internal class MemorySettings : Settings {
    /**
     * Starts with the language set to English so that messages compare against English text;
     * unknown keys read as null.
     */
    private val values = mutableMapOf("language" to "en")
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String) {
        values[key] = value
    }
}

/**
 * Pages are blank PDFBox default pages, saved straight to bytes.
 */
internal fun pdf(pages: Int = 1): ByteArray = PDDocument().use { d ->
    repeat(pages) { d.addPage(PDPage()) }
    ByteArrayOutputStream().also(d::save).toByteArray()
}

/** A controller as the program joins it, with its registry in [dir]; its work runs on other threads. */
internal fun controller(
    dir: File,
    workflow: SealWorkflow = SealWorkflow(SealRegistry(File(dir, "seals.json"))),
    keyChoice: KeyChoice = KeyChoice.DEMO,
    timestampSource: () -> TSPSource = QualifiedTimestamp::source,
) = SealController(
    CoroutineScope(Dispatchers.Default), MemorySettings(), workflow, Dispatchers.IO, timestampSource = timestampSource,
).also { it.keyChoice = keyChoice }

/** Opens `contract.pdf`, of [pages] pages, written in [dir]. */
internal fun SealController.opened(dir: File, pages: Int = 1) = apply {
    // Rewrites contract.pdf on each call, so opening again in the same directory replaces the
    // file.
    openDocument(File(dir, "contract.pdf").also { it.writeBytes(pdf(pages)) })
}

internal fun awaitUntil(what: String, condition: () -> Boolean) {
    // The deadline is 60 seconds in nanoseconds, polled every 20 ms; on timeout check throws with
    // the awaited condition named.
    val end = System.nanoTime() + 60_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out waiting until $what" }
        Thread.sleep(20)
    }
}

/** Signs into [dir] and waits until signing ends. */
internal fun SealController.signInto(dir: File): File? {
    sign { File(dir, it) }
    // If signing never ends, awaitUntil times out; the result is null when no file was written.
    awaitUntil("signing ends") { !busy }
    return signedFile
}
