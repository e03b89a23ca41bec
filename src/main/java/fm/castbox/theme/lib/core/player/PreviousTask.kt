/*
 * Invoking it asks the client's remote player to go back to the previous episode.
 */
package fm.castbox.theme.lib.core.player

import android.os.RemoteException

/**
 * Task to play previous episode.
 */
internal class PreviousTask(
    private val client: PlayerClient) : () -> Unit {

    override fun invoke() {
        try {
            client.remote?.previous()
        } catch (e: RemoteException) {
            // Binder failures are reported through the client, not rethrown.
            client.reportError(e)
        }
    }

}
