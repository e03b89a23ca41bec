/*
 * Invoking it asks the client's remote player to play the entry at the stored index.
 */
package fm.castbox.theme.lib.core.player

import android.os.RemoteException

/**
 * Task to play with `index`.
 */
internal class PlayIndexTask(
    private val client: PlayerClient, private val index: Int) : () -> Unit {

    override fun invoke() {
        try {
            // The index is passed on unchecked; a missing remote skips the call.
            client.remote?.playIndex(index)
        } catch (e: RemoteException) {
            client.reportError(e)
        }
    }

}
