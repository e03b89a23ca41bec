package fm.castbox.theme.bouncy.ball

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheLoadingScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue((activity.findViewById<ImageView>(R.id.loading).drawable as AnimationDrawable).isRunning)
        assertTrue(activity.findViewById<TextView>(R.id.progress_text).text.endsWith("%"))
    }
}
