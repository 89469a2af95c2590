/*
 * Runs PadesVerifier over a workflow output's signed PDF bytes, returning its signature checks.
 */
package be.telrara.desktop

import be.telrara.signing.PadesVerifier
import be.telrara.signing.SignatureCheck

internal class VerifySignedPdfAction(private val output: SealWorkflow.Output) {
    suspend operator fun invoke(): List<SignatureCheck> = PadesVerifier.verify(output.signedPdf)
}
