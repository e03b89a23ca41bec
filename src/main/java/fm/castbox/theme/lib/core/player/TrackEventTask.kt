package fm.castbox.theme.lib.core.player

import android.os.RemoteException
import fm.castbox.theme.lib.core.common.AppContext

/**
 * Tracks event by task.
 */
class TrackEventTask(
    private val client: PlayerClient,
    private val eventName: String,
    private val category: String,
    private val itemName: String,
    private val value: Long) : () -> Unit {

    /**
     * Sends one named event, with its category, item name and numeric value, to the client's
     * remote player, tagged with this app's package name.
     */
    override fun invoke() {
        try {
            client.remote?.sendEvent(
                AppContext.application().packageName, eventName, category, itemName, value)
        } catch (e: RemoteException) {
            // Binder failures are reported, not thrown.
            client.reportError(e)
        }
    }
}
