/*
 * Invoking it asks the client's remote player to skip to the next episode.
 */
package fm.castbox.theme.lib.core.player

import android.os.RemoteException

/**
 * Task to play next episode.
 */
internal class NextTask(
    private val client: PlayerClient) : () -> Unit {

    override fun invoke() {
        try {
            // Does nothing while no remote is bound.
            client.remote?.next()
        } catch (e: RemoteException) {
            client.reportError(e)
        }
    }

}
