/*
 * Runs two of the app's starts under Robolectric and prints what their screens show. launcher()
 * drives the loading screen until it finishes, then builds the preview screen from the intent the
 * loading screen started. locker() sets up a fake host player with two episodes and starts the
 * locker screen. It then moves the player and taps play, printing the screen before and after the
 * tap.
 */
package fm.castbox.theme.bouncy.ball

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import fm.castbox.player.HostPlayer
import fm.castbox.theme.bouncy.ball.player.LockerActivity

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * Starts the app under Robolectric and prints what its screens show: `mvn -B -ntp test -Dtest=Start`
 * runs both starts, `-Dtest=Start#launcher` or `-Dtest=Start#locker` one of them.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Advances only the main looper's clock. Callers pair it with Thread.sleep so that wall-clock
     * time passes as well.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * As the launcher does: the loading screen counts up, then the preview screen opens.
     */
    @Test
    fun launcher() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val loading = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("Loading screen:")
        // Unlike MainActivityTest, this loop has no deadline; it runs until the loading screen
        // finishes by itself.
        while (!loading.isFinishing) {
            println(loading.text(R.id.progress_text))
            Thread.sleep(100)
            idle(100)
        }
        // Builds the preview screen from the exact intent the loading screen started, so any
        // extras it carries arrive as well.
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
        println("Preview screen:")
        println(preview.text(R.id.theme_summary))
        println("[" + preview.text(R.id.action_button) + "]")
    }

    /**
     * As the host does: its player holds two episodes, and it starts the locker screen.
     */
    @Test
    fun locker() {
        // Background io work runs in place on the calling thread, so the player's data is ready by
        // the next idle. RxJavaPlugins.reset() at the end restores the default.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val host = HostPlayer(mapOf(
            "e1" to """{"title":"The first episode","channel":{"title":"Morning news"}}""",
            "e2" to """{"title":"The second episode","channel":{"title":"Morning news"}}"""))
        // 1800000 ms shows as 00:30:00, and the seek to 600000 below shows as 00:10:00.
        host.duration = 1800000
        // Uses the package that LockerActivity's bind intent names.
        host.install(PreviewActivity.targetPackage)
        val locker = Robolectric.buildActivity(LockerActivity::class.java).setup().get()
        // Lets the looper deliver the service connection and the player's first state to the
        // screen.
        idle(100)
        host.seekTo(600000)
        idle(100)
        println("Locker screen:")
        printLocker(locker)
        locker.findViewById<View>(R.id.play_btn).performClick()
        idle(100)
        // Moves the position to 00:10:05 after the tap.
        host.seekTo(605000)
        idle(100)
        println("After a tap on play:")
        printLocker(locker)
        RxJavaPlugins.reset()
    }

    private fun printLocker(locker: Activity) {
        println(locker.text(R.id.episode_title) + ": " + locker.text(R.id.episode_des))
        println(locker.text(R.id.episode_position) + " / " + locker.text(R.id.episode_duration))
        // The play button's content description tells play from pause.
        println("[" + locker.findViewById<View>(R.id.play_btn).contentDescription + "]")
    }
}
