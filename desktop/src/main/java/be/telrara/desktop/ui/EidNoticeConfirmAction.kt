/*
 * Wraps the controller's eID notice confirmation as a no-argument callback.
 */
package be.telrara.desktop.ui

import be.telrara.desktop.SealController

internal class EidNoticeConfirmAction(private val controller: SealController) : () -> Unit {
    override fun invoke() = controller.confirmEidNotice()
}
