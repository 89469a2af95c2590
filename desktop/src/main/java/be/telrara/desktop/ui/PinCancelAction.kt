/*
 * Wraps pinDialogCancel as a no-argument callback, binding the controller and the shared PIN text
 * state.
 */
package be.telrara.desktop.ui

import androidx.compose.runtime.MutableState

import be.telrara.desktop.SealController

internal class PinCancelAction(
    private val controller: SealController,
    private val pinState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = pinDialogCancel(controller, pinState)
}
