// Stand-in for the podcast app (the host), for the tests and the start: a small working player
// behind the host's RemotePlayer binder. It plays no sound; its commands change the state below
// and report each change to the registered callbacks, as the host's player service does.
package fm.castbox.player

import android.content.ComponentName
import android.content.Intent

import fm.castbox.aidl.IPlayerCallback
import fm.castbox.aidl.RemotePlayer

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Plays a playlist of episodes: their JSON by episode id, in playlist order.
 */
class HostPlayer(val playlist: Map<String, String>) : RemotePlayer.Stub() {
    private val callbacks = mutableListOf<IPlayerCallback>()
    private val eids = playlist.keys.toList()

    /** The events that sendEvent was sent, each as its arguments. */
    val events = mutableListOf<List<Any>>()

    // State codes: 0 and 4, nothing loaded; 1 and 3, playing; 2, paused.
    var state = if (playlist.isEmpty()) 0 else 2
    var index = if (playlist.isEmpty()) -1 else 0
    var position = 0L
    var bufferedPosition = 0L
    var duration = 0L
    var looping = false
    var playbackSpeed = 1f

    /**
     * Stands this player in for the host's: bindService of the host's player intent gets it, and
     * the playlist provider answers from its playlist.
     */
    fun install(hostPackage: String) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(RemotePlayer::class.java.name).setPackage(hostPackage),
            ComponentName(hostPackage, "PlayerService"), this)
        ShadowContentResolver.registerProviderInternal("fm.castbox.player", PlaylistProvider(this))
    }

    override fun registerCallback(callback: IPlayerCallback) {
        callbacks.add(callback)
    }

    override fun getEpisodeJson(eid: String): String? = playlist[eid]

    override fun getPlayMode(): Int = state

    override fun setPlayMode(playMode: Int) {
        state = playMode
        callbacks.forEach { it.onPlayModeChanged(state, index) }
    }

    override fun getCurrentIndex(): Int = index

    override fun isLooping(): Boolean = looping

    override fun isPlaying(): Boolean = state == 1 || state == 3

    override fun getSpeed(): Float = playbackSpeed

    override fun pause() = setPlayMode(2)

    override fun togglePlay() = setPlayMode(if (isPlaying) 2 else 3)

    override fun seekBy(ms: Long) = seekTo(position + ms)

    override fun seekTo(position: Long) {
        this.position = Math.max(0L, position)
        callbacks.forEach { it.onProgressChanged(this.position, duration, bufferedPosition) }
    }

    override fun stop() {
        position = 0L
        setPlayMode(4)
    }

    override fun next() = playIndex(index + 1)

    override fun previous() = playIndex(index - 1)

    /**
     * Switches to the episode at `index` and plays it; an index outside the playlist is ignored.
     */
    override fun playIndex(index: Int) {
        if (index !in eids.indices) return
        val last = eids[this.index]
        this.index = index
        position = 0L
        callbacks.forEach { it.onEpisodeSwitched(eids[index], last) }
        setPlayMode(3)
    }

    override fun sendEvent(packageName: String, eventName: String, category: String, itemName: String, value: Long) {
        events.add(listOf(packageName, eventName, category, itemName, value))
    }
}
