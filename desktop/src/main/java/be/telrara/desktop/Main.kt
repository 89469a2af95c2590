/*
 * Entry point for the desktop app. With --self-test it runs SelfTest and exits with the code it
 * returns, without opening a window. Otherwise it opens a Compose window whose title and content
 * both come from one SealController.
 */
package be.telrara.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import be.telrara.desktop.ui.App
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if ("--self-test" in args) exitProcess(SelfTest.run())
    gui()
}

private fun gui() = application {
    val controller = run {
        val scope = rememberCoroutineScope()
        // remember keeps one controller across recompositions, tied to a scope that lives as long
        // as the composition.
        remember { SealController(scope) }
    }
    Window(
        onCloseRequest = ::exitApplication,
        title = controller.tr("app.title"),
        state = rememberWindowState(width = 1280.dp, height = 860.dp),
    ) {
        MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
            App(controller)
        }
    }
}
