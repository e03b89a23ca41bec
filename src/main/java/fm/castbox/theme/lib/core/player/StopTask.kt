/*
 * Invoking it asks the client's remote player to stop; PlayerClient.stop runs it on the caller's
 * thread.
 */
package fm.castbox.theme.lib.core.player

import android.os.RemoteException

/**
 * Task to stop playing.
 */
internal class StopTask(
    private val client: PlayerClient) : () -> Unit {

    override fun invoke() {
        try {
            client.remote?.stop()
        } catch (e: RemoteException) {
            client.reportError(e)
        }
    }

}
