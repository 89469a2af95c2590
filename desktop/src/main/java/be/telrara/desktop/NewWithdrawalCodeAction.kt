/*
 * Exposes SealPublisher's random withdrawal-code generator as a zero-argument function.
 */
package be.telrara.desktop

internal class NewWithdrawalCodeAction(private val receiver: SealPublisher.Companion) : () -> String {
    override fun invoke(): String = receiver.newWithdrawalCode()
}
