package fm.castbox.theme.lib.core.common

import android.os.Handler
import android.os.Looper

object MainThread {
    /**
     * Bound to the main looper, so post works from any thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs the block on the main looper.
     */
    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
