package be.telrara.desktop

/**
 * Invoking it returns a fresh withdrawal code every time. Nothing is cached.
 */
internal class SealController1(private val receiver: SealPublisher.Companion) : () -> String {
    override fun invoke(): String = receiver.newWithdrawalCode()
}
