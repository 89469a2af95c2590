/*
 * Writes the signed PDF bytes to the target file, replacing any existing contents.
 */
package be.telrara.desktop

import java.io.File

internal class WriteSignedPdfAction(
    private val target: File,
    private val output: SealWorkflow.Output
) {
    operator fun invoke() {
        target.writeBytes(output.signedPdf)
    }
}
