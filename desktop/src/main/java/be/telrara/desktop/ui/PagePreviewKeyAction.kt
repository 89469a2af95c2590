/*
 * Adapts a key-event callback to moveStampOnArrow for this controller, passing its Boolean result
 * straight back.
 */
package be.telrara.desktop.ui

import androidx.compose.ui.input.key.KeyEvent

import be.telrara.desktop.SealController

internal class PagePreviewKeyAction(private val controller: SealController) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = moveStampOnArrow(controller, event)
}
