/*
 * Checks the preview screen against a host app installed in Robolectric's package manager. With no
 * host installed, the summary and button offer an install; a host below version code 171206164 is
 * offered an update, and a host at that version is offered apply. Install and update both open the
 * host's market page with a referrer. Apply shows a progress bar and broadcasts the theme to the
 * host's receiver one second later. The options menu hides and shows the launcher icon by
 * disabling or resetting MainActivity's component.
 */
package fm.castbox.theme.bouncy.ball

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {
    /**
     * The host's package name. The tests install it, look for it in the market link and expect it
     * as the target of the broadcast.
     */
    private val host = "fm.castbox.audiobook.radio.podcast"

    /**
     * Registers the host package with the given version code. Later calls in a test move the
     * installed version on.
     */
    private fun installHost(versionCode: Int) {
        val info = PackageInfo()
        info.packageName = host
        info.versionCode = versionCode
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    private fun preview(): ActivityController<PreviewActivity> =
        Robolectric.buildActivity(PreviewActivity::class.java).setup()

    private fun PreviewActivity.shown(): Pair<String, String> = Pair(
        findViewById<TextView>(R.id.theme_summary).text.toString(),
        findViewById<TextView>(R.id.action_button).text.toString())

    private fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun stateFollowsTheHostOnEveryResume() {
        val controller = preview()
        // No host is installed yet, so the screen offers to install it.
        assertEquals(Pair(string(R.string.preview_castbox_summery), string(R.string.preview_btn_install)), controller.get().shown())

        // One below the version that apply needs, so the screen asks for an update.
        installHost(171206163)
        // Pausing and then resuming makes the screen read the host's state again without being
        // rebuilt.
        controller.pause().resume()
        assertEquals(Pair(string(R.string.preview_update_castbox_summery), string(R.string.preview_btn_update)), controller.get().shown())

        installHost(171206164)
        controller.pause().resume()
        assertEquals(Pair(string(R.string.preview_summery), string(R.string.preview_btn_apply)), controller.get().shown())
    }

    @Test
    fun installAndUpdateOpenTheMarket() {
        val activity = preview().get()
        activity.findViewById<View>(R.id.action_button).performClick()
        // The referrer's own '=' and '&' are percent-encoded, so utm_source and utm_campaign stay
        // inside the referrer parameter rather than becoming parameters of the market link.
        val market = "market://details?id=$host&referrer=utm_source%3Dthemes%26utm_campaign%3Dfm.castbox.theme.bouncy.ball"
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().action)
        assertEquals(market, shadowOf(activity).nextStartedActivity.data.toString())

        // Version 1 is outdated, so a new screen offers an update, and the update opens the same
        // market link as install.
        installHost(1)
        val outdated = preview().get()
        outdated.findViewById<View>(R.id.action_button).performClick()
        assertEquals(market, shadowOf(outdated).nextStartedActivity.data.toString())
    }

    @Test
    fun applySendsTheThemeToTheHostAfterOneSecond() {
        installHost(171206164)
        val activity = preview().get()
        activity.findViewById<View>(R.id.action_button).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
        // The click alone sends nothing; the broadcast waits on the main looper.
        assertTrue(shadowOf(activity.application).broadcastIntents.isEmpty())

        // One second of looper time lets the delayed send run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sent = shadowOf(activity.application).broadcastIntents.single()
        assertEquals("fm.castbox.audiobook.radio.podcast.action.THEME_APPLY", sent.action)
        assertEquals(ComponentName(host, "fm.castbox.locker.manager.ThemeApplyReceiver"), sent.component)
        assertEquals("fm.castbox.theme.bouncy.ball", sent.getStringExtra("theme_package"))
        assertEquals(string(R.string.preview_summery), sent.getStringExtra("theme_package_title"))
        assertTrue(activity.isFinishing)
        // Apply finishes the screen without starting another activity.
        assertTrue(shadowOf(activity).nextStartedActivity == null)
    }

    @Test
    fun menuHidesAndShowsTheAppIcon() {
        val activity = preview().get()
        // MainActivity's component: its enabled setting decides whether the app icon shows in the
        // launcher.
        val icon = ComponentName(activity, MainActivity::class.java)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.hide_app_icon).isVisible)
        assertFalse(menu.findItem(R.id.show_app_icon).isVisible)

        shadowOf(activity).clickMenuItem(R.id.hide_app_icon)
        // Hiding sets the component to disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.packageManager.getComponentEnabledSetting(icon))
        activity.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.show_app_icon).isVisible)
        assertFalse(menu.findItem(R.id.hide_app_icon).isVisible)

        // A screen opened while the icon is hidden offers to show it.
        val reopened = RoboMenu(activity)
        // A new screen reads the component's current state when it builds its menu.
        preview().get().onCreateOptionsMenu(reopened)
        assertTrue(reopened.findItem(R.id.show_app_icon).isVisible)

        shadowOf(activity).clickMenuItem(R.id.show_app_icon)
        // Showing the icon resets the component to its default state, not to explicitly enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, activity.packageManager.getComponentEnabledSetting(icon))
        activity.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.hide_app_icon).isVisible)
    }
}
