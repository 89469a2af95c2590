/*
 * Withdraws the output's seal at the controller's verification base, sending the code as a bearer
 * token.
 */
package be.telrara.desktop

internal class WithdrawSealAction(
    private val controller: SealController,
    private val result: SealWorkflow.Output,
    private val code: String
) {
    operator fun invoke(): SealPublisher.Outcome =
        controller.publisher.withdraw(controller.verificationBase, result.record.sealId, code)
}
