/*
 * Signs one document through the controller's workflow, picking the eID card or the demo key from
 * the controller's key choice.
 */
package be.telrara.desktop

import be.telrara.core.StampRect
import be.telrara.signing.EidCard
import be.telrara.signing.SigningKeySource
import eu.europa.esig.dss.spi.x509.tsp.TSPSource

internal class SignDocumentAction(
    private val controller: SealController,
    private val name: String,
    private val bytes: ByteArray,
    private val rect: StampRect
) {
    suspend operator fun invoke(): SealWorkflow.Output {
        // The card receives a lambda so it can call controller.askPin() whenever it needs the PIN.
        val signer: SigningKeySource = if (controller.keyChoice == KeyChoice.EID) {
            EidCard { controller.askPin() }
        } else {
            controller.demoKey
        }
        // Only eID signatures get a timestamp; the demo key signs without one.
        val timestamp: TSPSource? = if (controller.keyChoice == KeyChoice.EID) controller.timestampSource() else null
        // Controller fields are read at call time, not when the action is built.
        return controller.workflow.sign(
            SealWorkflow.Input(
                name, bytes, controller.intent, rect, controller.drawing, controller.verificationBase, controller.tr
            ),
            signer,
            timestamp
        )
    }
}
