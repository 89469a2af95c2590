/*
 * Wraps the controller's withdrawLast call as a no-argument callback.
 */
package be.telrara.desktop.ui

import be.telrara.desktop.SealController

internal class WithdrawLastAction(private val controller: SealController) : () -> Unit {
    override fun invoke() = controller.withdrawLast()
}
