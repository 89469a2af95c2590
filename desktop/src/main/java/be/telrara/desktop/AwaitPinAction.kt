package be.telrara.desktop

import kotlinx.coroutines.CompletableDeferred

/**
 * Once the deferred completes, later calls return the same array without suspending.
 */
internal class AwaitPinAction(private val request: CompletableDeferred<CharArray>) {
    // Suspends until the PIN request is completed.
    suspend operator fun invoke(): CharArray = request.await()
}
