/*
 * Tests the locker screen and PlayerClient against HostPlayer, a fake of the host's player. Each
 * test builds the fake from episode JSON keyed "e0", "e1" and so on, lets the test adjust it,
 * starts LockerActivity and idles once. The checks then read the screen's views or the fake's
 * state. Background io work runs in place on the calling thread for every test, and one test
 * switches back to the real scheduler. Work on other threads, such as Glide's cover loading, is
 * waited for with waitUntil, which lets real time pass as well as looper time.
 */
package fm.castbox.theme.bouncy.ball.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ComponentName
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson

import fm.castbox.aidl.RemotePlayer
import fm.castbox.player.HostPlayer
import fm.castbox.player.PlaylistProvider
import fm.castbox.theme.bouncy.ball.PreviewActivity
import fm.castbox.theme.bouncy.ball.R
import fm.castbox.theme.lib.core.player.NextTask
import fm.castbox.theme.lib.core.player.PlayIndexTask
import fm.castbox.theme.lib.core.player.PlayerClient
import fm.castbox.theme.lib.core.player.PreviousTask
import fm.castbox.theme.lib.core.player.SetPlayModeTask
import fm.castbox.theme.lib.core.player.StopTask
import fm.castbox.theme.lib.core.player.TrackEventTask
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.lib.core.widget.CastBoxTimeBar

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class LockerActivityTest {
    /**
     * Holds the cover images, which are deleted after each test.
     */
    @get:Rule
    val files = TemporaryFolder()

    private lateinit var host: HostPlayer
    private lateinit var activity: LockerActivity

    /**
     * With a trampoline, io work runs on whichever thread subscribes, and its results reach the
     * screen on the next idle.
     */
    @Before
    fun runBackgroundWorkInPlace() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() {
        // Restores the default schedulers so they do not carry over into later tests.
        RxJavaPlugins.reset()
    }

    /**
     * Writes a black PNG of the given size and returns its path, which the episode JSON uses as a
     * cover URL.
     */
    private fun image(width: Int, height: Int): String {
        val file = files.newFile()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return file.path
    }

    /**
     * Builds episode JSON whose keys match Episode's fields. The channel title is made from the
     * episode title, so "One" gets "One's channel".
     */
    private fun episode(title: String, cover: String? = null, big: String? = null, radio: Boolean = false): String =
        Gson().toJson(mapOf("title" to title, "channel" to mapOf("title" to "$title's channel"),
            "coverUrl" to cover, "coverUrlBig" to big, "radio" to radio))

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(vararg episodes: String, setUp: HostPlayer.() -> Unit = {}) {
        // Episodes are keyed by their position, "e0" first;
        // playerClientAsksTheHostForEachEpisodeOnce relies on these ids.
        host = HostPlayer(episodes.withIndex().associate { "e${it.index}" to it.value })
        // setUp runs before the activity starts, so the screen's first state already reflects it.
        host.setUp()
        host.install(PreviewActivity.targetPackage)
        activity = Robolectric.buildActivity(LockerActivity::class.java).setup().get()
        idle()
    }

    /**
     * The client that LockerActivity handed to the fragment when the service connected. The !!
     * throws if the connection has not arrived yet.
     */
    private fun client(): PlayerClient = (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as LockerPlayerFragment).player!!

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun text(id: Int): String = view<TextView>(id).text.toString()

    /**
     * Each tap is followed by 100 ms of looper time, so the player's answer reaches the screen
     * before the assertions run.
     */
    private fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    // Work on other threads, Glide's or the io scheduler's, reaches the main looper as real time
    // passes; this lets it pass beside the looper's until `done` holds, for at most 5 s.
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(50)
        }
    }

    /**
     * The width of the thumb's bitmap, or 0 while it has no drawable.
     */
    private fun coverSize(): Int = view<ImageView>(R.id.thumb).drawable?.let { (it as BitmapDrawable).bitmap.width } ?: 0

    // Waits until the thumb shows a cover that Glide loaded, not the 96 px default.
    private fun loadedCoverSize(): Int {
        // If no loaded cover appears within 5 s, the current size is returned and the caller's
        // assertion reports it.
        waitUntil { coverSize() != 96 && coverSize() != 0 }
        return coverSize()
    }

    @Test
    fun showsTheEpisodeWithItsBigCoverAndTheLoopMark() {
        // Glide fits the thumb, 160 px square here: the square 40 px image fills it, the 40 by 20
        // one fills half of it, which the square crop keeps.
        start(episode("One", cover = image(40, 20), big = image(40, 40))) { looping = true }
        assertEquals("One's channel", text(R.id.episode_title))
        assertEquals("One", text(R.id.episode_des))
        // The looping flag set on the host shows the loop mark.
        assertEquals(View.VISIBLE, view<View>(R.id.theme_redhot).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.episode_time_bar).visibility)
        // The big 40 px square cover is used and scaled to fill the 160 px thumb.
        assertEquals(160, loadedCoverSize())
    }

    @Test
    fun radioEpisodeHidesTheTimelineAndFallsBackToTheCover() {
        start(episode("Live", cover = image(40, 20), radio = true))
        assertEquals(View.GONE, view<View>(R.id.theme_redhot).visibility)
        // INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
        for (id in listOf(R.id.episode_time_bar, R.id.episode_position, R.id.episode_duration, R.id.fast_rewind, R.id.fast_forward)) {
            assertEquals(View.INVISIBLE, view<View>(id).visibility)
        }
        // Without a big cover the normal one is used: 40 by 20 scales to 160 by 80, and the
        // centred square crop keeps 80 by 80.
        assertEquals(80, loadedCoverSize())
    }

    @Test
    fun progressFillsTheTimesAndIsClampedToTheDuration() {
        start(episode("One")) { duration = 90000 }
        host.seekTo(61000)
        idle()
        assertEquals("00:01:01", text(R.id.episode_position))
        assertEquals("00:01:30", text(R.id.episode_duration))

        // A position past the 90000 ms duration shows as the duration.
        host.seekTo(95000)
        idle()
        assertEquals("00:01:30", text(R.id.episode_position))

        // With the duration unset, the duration text becomes dashes and position 0 shows as
        // 00:00:00.
        host.duration = CastBoxTimeBar.TIME_UNSET
        host.seekTo(0)
        idle()
        assertEquals("--:--:--", text(R.id.episode_duration))
        assertEquals("00:00:00", text(R.id.episode_position))
    }

    @Test
    fun playButtonTogglesThenPauses() {
        start(episode("One"))
        // The fake starts in state 2; the play button moves it from 2 to 3 and from 3 back to 2.
        assertEquals(2, host.state)
        tap(R.id.play_btn)
        assertEquals(3, host.state)
        assertEquals(activity.getString(R.string.pause), view<View>(R.id.play_btn).contentDescription)
        tap(R.id.play_btn)
        assertEquals(2, host.state)
        assertEquals(activity.getString(R.string.play), view<View>(R.id.play_btn).contentDescription)
    }

    @Test
    fun playButtonPausesCodeOneAndRefusesWithNothingLoaded() {
        // From state 1 a tap also moves to state 2, without a toast.
        start(episode("One")) { state = 1 }
        tap(R.id.play_btn)
        assertEquals(2, host.state)
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // State 4 is the one that StopTask leaves, as playerClientTasksMoveThePlayer shows. In it,
        // a tap changes nothing and shows the no-episode toast.
        SetPlayModeTask(client(), 4)()
        idle()
        tap(R.id.play_btn)
        assertEquals(4, host.state)
        assertEquals(activity.getString(R.string.locker_player_no_episode), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rewindAndForwardSkip() {
        // A rewind from 20000 goes back 10 s to 10000; a forward from 10000 goes ahead 30 s to
        // 40000.
        start(episode("One")) { duration = 90000; position = 20000 }
        tap(R.id.fast_rewind)
        assertEquals(10000, host.position)
        assertEquals("00:00:10", text(R.id.episode_position))
        tap(R.id.fast_forward)
        assertEquals(40000, host.position)
    }

    /**
     * Dispatches a single-pointer event at x, with y 1 and no meta state, straight to the time
     * bar.
     */
    private fun touch(action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view<View>(R.id.episode_time_bar).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1f, 0))
    }

    @Test
    fun scrubShowsTheTimeAndSeeksOnRelease() {
        start(episode("One")) { duration = 90000; position = 30000 }
        host.seekTo(30000)
        idle()
        // Any x at or past the bar's right end gives the full duration, so a move to the view's
        // width shows 90000 as 00:01:30.
        val end = view<View>(R.id.episode_time_bar).width.toFloat()
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, end)
        assertEquals("00:01:30", text(R.id.episode_position))
        touch(MotionEvent.ACTION_UP, end)
        idle()
        // The release seeks to the position the drag ended at.
        assertEquals(90000, host.position)
    }

    @Test
    fun cancelledScrubDoesNotSeek() {
        start(episode("One")) { duration = 90000 }
        host.seekTo(30000)
        idle()
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, view<View>(R.id.episode_time_bar).width.toFloat())
        // The cancel lands at x 0, but the time bar reports the last move position with canceled
        // set, and the screen does not seek, so the position stays at 30000.
        touch(MotionEvent.ACTION_CANCEL, 0f)
        idle()
        assertEquals(30000, host.position)
    }

    @Test
    fun themeSettingStopsThePlayerAndHandsOverToTheHost() {
        start(episode("One")) { state = 3 }
        // The setting button stops the player, which is state 4, sends THEME_SETTING to the host's
        // receiver and finishes the screen.
        tap(R.id.theme_setting)
        assertEquals(4, host.state)
        val sent = shadowOf(activity.application).broadcastIntents.single()
        assertEquals("fm.castbox.audiobook.radio.podcast.action.THEME_SETTING", sent.action)
        assertEquals(ComponentName(PreviewActivity.targetPackage, "fm.castbox.locker.manager.ThemeApplyReceiver"), sent.component)
        assertTrue(activity.isFinishing)
    }

    // Instrumented, Lottie times its frames by the looper's clock, and Robolectric runs a started
    // animation through in the next idle, cutting an endless repeat to one.
    @Test
    @Config(instrumentedPackages = ["com.airbnb.lottie"])
    fun ballFollowsThePlayLoopAndHidesForThePauseClip() {
        start(episode("One"))
        val animation = view<LottieAnimationView>(R.id.animation_view)
        val ball = view<BallView>(R.id.ball_view)
        var repeats = 0
        animation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(a: Animator) {
                repeats++
            }
        })

        // Playback starts and stops before the play clip's first loop ends.
        view<View>(R.id.play_btn).performClick()
        tap(R.id.play_btn)
        assertEquals(2, host.state)
        // Pausing swaps in the pause clip, hides the ball and leaves the animation stopped.
        assertTrue(animation.composition.toString().contains("pause"))
        assertEquals(View.GONE, ball.visibility)
        assertFalse(animation.isAnimating)
        // Exactly one repeat was counted across the two clicks and the idle.
        assertEquals(1, repeats)

        repeats = 0
        tap(R.id.play_btn)
        assertTrue(animation.composition.toString().contains("play"))
        // Playing again swaps the play clip back in, and it loops.
        assertTrue(repeats > 0)
        assertEquals(View.VISIBLE, ball.visibility)
        assertTrue(ball.progress > 0f)
        // The ball's progress is copied from the Lottie animation's progress.
        assertEquals(animation.progress, ball.progress)
    }

    @Test
    fun episodeSwitchShowsTheNewEpisode() {
        start(episode("One"), episode("Two"))
        // Tasks are invoked as functions. The idle lets the episode change reach the screen.
        NextTask(client())()
        idle()
        assertEquals("Two", text(R.id.episode_des))
        PreviousTask(client())()
        idle()
        assertEquals("One", text(R.id.episode_des))
        PlayIndexTask(client(), 1)()
        idle()
        assertEquals("Two's channel", text(R.id.episode_title))
    }

    @Test
    fun playerClientTasksMoveThePlayer() {
        start(episode("One"))
        // Tasks reach the fake synchronously, so its state can be asserted with no idle.
        SetPlayModeTask(client(), 1)()
        assertEquals(1, host.state)
        StopTask(client())()
        assertEquals(4, host.state)
        TrackEventTask(client(), "open", "locker", "theme", 1L)()
        // The event reaches the host with this app's package name put in front of the task's
        // arguments.
        assertEquals(listOf(listOf<Any>(activity.packageName, "open", "locker", "theme", 1L)), host.events)
    }

    @Test
    fun playerClientFallsBackWhenTheHostFails() {
        start(episode("One"))
        // Every RemotePlayer call throws RemoteException, so each getter below must fall back to a
        // default value.
        val failing = Proxy.newProxyInstance(RemotePlayer::class.java.classLoader, arrayOf(RemotePlayer::class.java)) { _, _, _ ->
            throw RemoteException()
        } as RemotePlayer
        val client = PlayerClient(failing)
        assertEquals(0, client.playMode)
        assertEquals(-1, client.currentIndex)
        assertFalse(client.isLooping)
        assertFalse(client.isPlaying)
        assertEquals(-1f, client.speed)
        client.seekBy(1000)
        // The test passes as long as none of these tasks lets the RemoteException escape.
        for (task in listOf(NextTask(client), PreviousTask(client), PlayIndexTask(client, 1), SetPlayModeTask(client, 3),
                StopTask(client), TrackEventTask(client, "open", "locker", "theme", 1L))) {
            task()
        }
    }

    // Listens to the client and collects the title of each episode it hands on.
    private fun titlesShownBy(client: PlayerClient): List<String?> {
        val shown = mutableListOf<String?>()
        client.setListener(object : PlayerClient.PlayerListener() {
            override fun onEpisodeChanged(episode: Episode?) {
                shown.add(episode?.title)
            }
        })
        // The list is returned empty and fills in as the client reports episodes.
        return shown
    }

    @Test
    fun playerClientAsksTheHostForEachEpisodeOnce() {
        start(episode("One"), episode("Two"))
        val asked = mutableListOf<String>()
        // Records each getEpisodeJson id and then forwards the call to the real fake. Calls with
        // no arguments get null args, hence the empty array.
        val counting = Proxy.newProxyInstance(RemotePlayer::class.java.classLoader, arrayOf(RemotePlayer::class.java)) { _, method, args ->
            if (method.name == "getEpisodeJson") asked.add(args[0] as String)
            method.invoke(host, *(args ?: arrayOf()))
        } as RemotePlayer
        val client = PlayerClient(counting)
        val shown = titlesShownBy(client)
        idle()
        host.next()
        host.previous()
        host.next()
        idle()
        // The first "One" arrives with no getEpisodeJson call, and the second "Two" is shown
        // without asking for "e1" again.
        assertEquals(listOf("e1", "e0"), asked)
        assertEquals(listOf("One", "Two", "One", "Two"), shown)
    }

    @Test
    fun thumbMeasuresSquareToAnExactWidth() {
        start(episode("One"))
        val thumb = view<View>(R.id.thumb)
        // The width is fixed at 300. A height that is either unspecified or at most 1000 still
        // gives a 300 px square.
        val width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        for (mode in listOf(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.AT_MOST)) {
            thumb.measure(width, View.MeasureSpec.makeMeasureSpec(1000, mode))
            assertEquals(300, thumb.measuredWidth)
            assertEquals(300, thumb.measuredHeight)
        }
    }

    @Test
    fun playerClientLoadsThePlaylistOffTheMainThreadAndClosesIt() {
        start(episode("One"))
        val cursors = mutableListOf<Cursor>()
        val threads = mutableListOf<Thread>()
        // Registers the playlist provider under the "fm.castbox.player" authority, backed by the
        // fake, and records each cursor it returns and the thread that asked.
        ShadowContentResolver.registerProviderInternal("fm.castbox.player", object : PlaylistProvider(host) {
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
                super.query(uri, projection, selection, selectionArgs, sortOrder).also { cursors.add(it); threads.add(Thread.currentThread()) }
        })
        // Switches io work back to the default scheduler so the query really runs off the main
        // thread. waitUntil then lets real time pass for it.
        RxJavaPlugins.reset()
        val client = PlayerClient(host)
        val shown = titlesShownBy(client)
        waitUntil { shown.isNotEmpty() }
        assertEquals(listOf("One"), shown)
        assertFalse(threads.single() == Looper.getMainLooper().thread)
        // A second load adds a second cursor, and both must end up closed.
        client.onPlaylistChanged()
        idle()
        assertEquals(2, cursors.size)
        assertTrue(cursors.all { it.isClosed })
    }

    @Test
    fun playerClientWithoutThePlaylistStillPushesThePlayMode() {
        start(episode("One")) { state = 3 }
        // With no provider, the playlist cannot be loaded. The client still reports the host's
        // play mode, 3.
        ShadowContentResolver.registerProviderInternal("fm.castbox.player", null)
        val client = PlayerClient(host)
        val modes = mutableListOf<Int>()
        client.setListener(object : PlayerClient.PlayerListener() {
            override fun onPlayModeChanged(mode: Int) {
                modes.add(mode)
            }
        })
        client.onPlaylistChanged()
        idle()
        assertEquals(listOf(3), modes)
    }
}
