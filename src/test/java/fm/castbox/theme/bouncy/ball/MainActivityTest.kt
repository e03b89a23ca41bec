/*
 * Runs the launcher's loading screen under Robolectric. It checks that the loading screen
 * animates, that it shows a percentage that never goes down, and that after at least two seconds
 * it opens the preview and finishes. It also checks that voice-search intents are logged both when
 * the screen is created and when a new intent arrives while it runs.
 */
package fm.castbox.theme.bouncy.ball

import android.app.SearchManager
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loadingCountsUpThenOpensThePreview() {
        val start = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue((activity.findViewById<ImageView>(R.id.loading).drawable as AnimationDrawable).isRunning)

        // The loading counts wall-clock time, so the test lets real time pass beside the looper's.
        val shown = mutableListOf<Int>()
        // Stops when the screen finishes, or after 10 s of wall-clock time, so a screen that never
        // finishes cannot hang the test.
        while (!activity.isFinishing && System.currentTimeMillis() - start < 10000) {
            val text = activity.findViewById<TextView>(R.id.progress_text).text.toString()
            // Two spaces, then a percentage right-aligned in two characters: 7 shows as "   7%"
            // and 42 as "  42%".
            assertTrue(text, Regex("  [ \\d]\\d%").matches(text))
            shown.add(text.trim().removeSuffix("%").toInt())
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(System.currentTimeMillis() - start >= 2000)
        // Sorting changes nothing only if no reading is lower than the one before it.
        assertEquals(shown.sorted(), shown)
        // The screen finishes before it ever shows 100%.
        assertTrue(shown.last() < 100)
        assertEquals(PreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun voiceSearchIsLoggedOnStartAndWhileRunning() {
        val search = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "jazz")
        val controller = Robolectric.buildActivity(MainActivity::class.java, search).setup()
        controller.newIntent(Intent(search).putExtra(SearchManager.QUERY, "news"))
        // A plain ACTION_VIEW intent is not a voice search, so it adds no log line and the list
        // holds only two entries.
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "other"))

        assertEquals(listOf("Starting from voice search query=jazz", "Starting from voice search query=news"),
            ShadowLog.getLogsForTag("MainActivity").map { it.msg })
    }
}
