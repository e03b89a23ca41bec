package fm.castbox.theme.lib.core.player

import android.net.Uri
import android.os.RemoteException
import android.text.TextUtils
import com.google.gson.Gson
import fm.castbox.aidl.IPlayerCallback
import fm.castbox.aidl.RemotePlayer
import fm.castbox.theme.lib.core.common.AppContext
import fm.castbox.theme.lib.core.common.MainThread
import fm.castbox.theme.lib.core.model.Episode
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Playback engine client
 */
class PlayerClient(remote: RemotePlayer?) : IPlayerCallback.Stub() {

    /**
     * Binder client.
     */
    var remote: RemotePlayer? = remote

    /** Cache of episodes by episode id. */
    private val episodeCache = HashMap<String, Episode?>()

    /**
     * Episode ids.
     */
    private var eids: List<String> = mutableListOf()

    /** Callbacks. */
    private var listener: PlayerListener? = null

    /**
     * Private Gson tool
     */
    private val gson: Gson

    /**
     * Player event listener
     */
    open class PlayerListener {
        open fun onPlayModeChanged(mode: Int) {}
        open fun onProgressChanged(position: Long, duration: Long, bufferedPosition: Long) {}
        open fun onEpisodeChanged(episode: Episode?) {}
        open fun isActive(): Boolean {
            return true
        }
    }

    /**
     * Instantiates Gson tool,
     * and registers callback for player IPC.
     */
    init {
        try {
            // Registration failure is only reported; the client still finishes construction, and
            // no callbacks arrive from the remote player.
            remote?.registerCallback(this)
        } catch (e: RemoteException) {
            reportError(e)
        }
        gson = Gson()
    }

    /**
     * Sets [PlayerListener] for this player client and pushes the current state to it.
     */
    fun setListener(l: PlayerListener?) {
        listener = l
        // The filter reads the listener when the chain runs, so a listener cleared before then
        // suppresses the whole push.
        Observable.just(true)
                .filter { _: Boolean -> listener != null }
                .subscribeOn(Schedulers.io())
                .map { _: Boolean ->
                    // The query runs on the io thread; only the push below moves to the main
                    // thread.
                    queryPlaylist()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null listener counts as active here, unlike the IPC callbacks, which
                    // require isActive to be true.
                    if (listener?.isActive() != false) {
                        listener?.onPlayModeChanged(playMode)
                        if (listener != null) {
                            // These reads call into the remote player, but their results are
                            // discarded and never reach the listener.
                            speed
                        }
                        if (listener != null) {
                            isPlaying
                        }
                        // An index outside the playlist, such as -1 with nothing loaded, gives
                        // the listener a null episode.
                        listener?.onEpisodeChanged(it.getOrNull(currentIndex))
                    }
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Gets saved `Episode` with `eid` from `cache` first,
     * if not, get it from player remote.
     *
     * @param eid Episode id.
     *
     * @return Episode of the specific `eid`.
     */
    private fun loadEpisode(eid: String): Episode? {
        try {
            // A cached null is returned as is, so an eid is fetched from the remote only once per
            // client.
            return if (episodeCache.containsKey(eid)) {
                episodeCache[eid]
            } else {
                val episodeJson = remote?.getEpisodeJson(eid)
                if (TextUtils.isEmpty(episodeJson)) {
                    // Empty or null JSON is not cached, so the next call for this eid asks the
                    // remote again.
                    return null
                }
                val episode = gson.fromJson<Episode>(episodeJson, Episode::class.java)
                episodeCache[eid] = episode
                episode
            }
        } catch (e: RemoteException) {
            reportError(e)
        }
        return null
    }

    /**
     * Prints the error of a failed remote call on the main thread while a listener is active.
     */
    fun reportError(e: Exception) {
        MainThread.post {
            // Errors are dropped without printing when no listener is set or the listener reports
            // inactive.
            if ((listener?.isActive() == true) && listener != null) {
                e.printStackTrace()
            }
        }
    }

    /// Commands

    fun pause() = call { it.pause() }

    fun togglePlay() = call { it.togglePlay() }

    fun seekBy(ms: Long) = call { it.seekBy(ms) }

    fun seekTo(position: Long) = call { it.seekTo(position) }

    fun stop() = StopTask(this)()

    /**
     * Makes one call to the remote player; like the task classes, a missing remote is skipped and a
     * RemoteException is reported.
     */
    private inline fun call(action: (RemotePlayer) -> Unit) {
        try {
            remote?.let(action)
        } catch (e: RemoteException) {
            reportError(e)
        }
    }

    /// IPC callbacks

    /**
     * Reloads the playlist when it changes.
     */
    override fun onPlaylistChanged() {
        // The result is discarded, so the query only costs time and episode ids are not updated.
        queryPlaylist()
        MainThread.post {
            if ((listener?.isActive() == true) && listener != null) {

            }
        }
    }

    override fun onVolumeChanged(volume: Float) {
        MainThread.post {
            if (listener?.isActive() == true && listener != null) {
            }
        }
    }

    override fun onPlayModeChanged(mode: Int) {
        MainThread.post {
            if (listener?.isActive() == true && listener != null) {
            }
        }
    }

    override fun onPlayModeChanged(mode: Int, index: Int) {
        MainThread.post {
            if ((listener?.isActive() == true) && listener != null) {
                // The index sent with the mode is not forwarded; listeners receive only the mode.
                listener?.onPlayModeChanged(mode)
            }
        }
    }

    override fun onProgressChanged(position: Long, duration: Long, bufferedPosition: Long) {
        MainThread.post {
            if ((listener?.isActive() == true) && listener != null) {
                listener?.onProgressChanged(position, duration, bufferedPosition)
            }
        }
    }

    override fun onEpisodeIdChanged(eid: String) {
        MainThread.post {
            if ((listener?.isActive() == true) && listener != null) {
                // This only fills the episode cache; the listener is not notified of the new
                // episode.
                loadEpisode(eid)
            }
        }
    }

    override fun onEpisodeSwitched(eid: String, lastEid: String) {
        MainThread.post {
            if ((listener?.isActive() == true) && listener != null) {
                val episode = loadEpisode(eid)
                // The previous episode is loaded only to warm the cache; its result is unused.
                loadEpisode(lastEid)
                listener?.onEpisodeChanged(episode)
            }
        }
    }


    override fun onLoopChanged(looping: Boolean) {
        MainThread.post {
            if (listener?.isActive() == true && listener != null) {
            }
        }
    }

    override fun onPlayStateChanged() {
        MainThread.post {
            if (listener?.isActive() == true && listener != null) {
            }
        }
    }

    override fun onSpeedChanged(speed: Float) {
        MainThread.post {
            if (listener?.isActive() == true && listener != null) {
            }
        }
    }

    /// Getters

    /**
     * Gets current play mode.
     */
    val playMode: Int
        get() {
            return try {
                // With no remote bound, the fallback is 0, the same value a RemoteException
                // produces.
                remote?.playMode ?: 0
            } catch (e: RemoteException) {
                reportError(e)
                0
            }
        }

    /**
     * Gets current index, return `-1` if it is not available.
     */
    val currentIndex: Int
        get() {
            return try {
                // With no remote bound, -1 is returned, the same as after a failed remote call.
                remote?.currentIndex ?: -1
            } catch (e: RemoteException) {
                reportError(e)
                -1
            }
        }

    /**
     * Check whether current playing episode in loop or not.
     */
    val isLooping: Boolean
        get() {
            return try {
                remote?.isLooping ?: false
            } catch (e: RemoteException) {
                reportError(e)
                false
            }
        }

    /**
     * Check whether current playing episode is playing or not.
     */
    val isPlaying: Boolean
        get() {
            return try {
                remote?.isPlaying ?: false
            } catch (e: RemoteException) {
                reportError(e)
                false
            }
        }

    /**
     * Gets current playing speed of current playing episode.
     */
    val speed: Float
        get() {
            return try {
                // The fallback -1 is not a valid speed, so callers can tell an unavailable value
                // from a real one.
                remote?.speed ?: -1.0f
            } catch (e: RemoteException) {
                reportError(e)
                -1f
            }
        }

    companion object {

        /**
         * Loads playlist from the player's content provider.
         */
        private fun queryPlaylist(): List<Episode> {
            // The trailing slash is part of the queried URI.
            val uri = Uri.parse("content://fm.castbox.player/playlist/")
            // This throws if the application context has not been set.
            val resolver = AppContext.application().contentResolver
            val cursor = resolver.query(uri, null, null, null, null)
            val result= mutableListOf<Episode>()
            // query may return null, for example when no provider matches the URI, and the
            // playlist is then empty. The cursor is closed once read.
            cursor?.use {
                while (cursor.moveToNext()) {
                    // The key column is read but its value is unused.
                    cursor.getString(cursor.getColumnIndex("key"))
                    // Each row's value column holds one episode as JSON and is parsed in cursor order.
                    result.add(Gson().fromJson<Episode>(cursor.getString(cursor.getColumnIndex("value")), Episode::class.java))
                }
            }
            return result
        }

        /**
         * Runs action in background thread.
         */
        @JvmStatic
        fun runInBackground(action: () -> Unit) {
            // Each call starts a new chain and discards its subscription, so actions cannot be
            // cancelled or ordered with each other.
            Observable.just(true)
                    .observeOn(Schedulers.io())
                    .doOnNext {
                        action()
                    }
                    .subscribe()
        }

    }

}
