/*
 * Feeds each tap offset on the preview, in pixels, to placeStamp together with the preview's width
 * and height wPx and hPx.
 */
package be.telrara.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import be.telrara.desktop.SealController

// Places the stamp where the page preview is tapped.
internal class PagePreviewTapAction(
    private val controller: SealController,
    private val wPx: Float,
    private val hPx: Float,
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps suspending and handling taps until the pointer input scope is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            controller.placeStamp(offset.x, offset.y, wPx, hPx)
        }
    }
}
