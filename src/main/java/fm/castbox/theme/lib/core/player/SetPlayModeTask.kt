/*
 * Invoking it writes the stored play mode to the client's remote player.
 */
package fm.castbox.theme.lib.core.player

import android.os.RemoteException

/**
 * Task to set play mode.
 */
internal class SetPlayModeTask(
    private val client: PlayerClient, private val playMode: Int) : () -> Unit {

    override fun invoke() {
        try {
            // A missing remote skips the assignment entirely.
            client.remote?.playMode = playMode
        } catch (e: RemoteException) {
            client.reportError(e)
        }
    }

}
