/*
 * Lets the user install, update or apply this theme in the target host package. onResume checks
 * whether that package is installed and whether its version code is below minVersionCode, and
 * those two flags choose the labels and what the action button does. A tap either opens the market
 * listing, or shows progress for one second and then sends an explicit apply broadcast with this
 * package name and finishes. The options menu enables or disables MainActivity's launcher
 * component, showing only whichever show/hide item would change the current state.
 */
package fm.castbox.theme.bouncy.ball

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import fm.castbox.theme.lib.core.BaseActivity
import fm.castbox.theme.lib.core.util.MarketUtils
import fm.castbox.theme.lib.core.util.PackageUtils

class PreviewActivity : BaseActivity(), View.OnClickListener {
    override fun layoutId(): Int = R.layout.activity_theme_preview
    /**
     * Set in onResume and read in onClick, so the button always acts on the state found at the
     * last resume.
     */
    private var isInstalled = false
    private var needsUpdate = false
    /**
     * Assigned in onCreate, before the menu callbacks read it.
     */
    private var iconComponent: ComponentName? = null

    override fun onClick(view: View) {
        when (view.id) {
            // Covers both the not-installed and the outdated cases. The market target joins the
            // target package, the referrer parameters and this package name, in that order.
            R.id.action_button -> if (!isInstalled || needsUpdate) {
                MarketUtils.openMarket(
                    this, targetPackage + referrerParams + packageName)
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                // The one-second delay keeps the progress bar visible before the broadcast and
                // finish.
                findViewById<ProgressBar>(R.id.progress_bar).postDelayed(
                    {
                        val intent = Intent()
                        val bundle = Bundle()
                        bundle.putString("theme_package", packageName)
                        bundle.putString("theme_package_title", getString(R.string.preview_summery))
                        intent.action = "fm.castbox.audiobook.radio.podcast.action.THEME_APPLY"
                        intent.putExtras(bundle)
                        // An explicit component means only the named receiver in the target
                        // package gets this broadcast.
                        intent.component = ComponentName(
                            targetPackage,
                            "fm.castbox.locker.manager.ThemeApplyReceiver")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        sendBroadcast(intent)
                        finish()
                    }, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconComponent = ComponentName(this, MainActivity::class.java)
        findViewById<TextView>(R.id.action_button).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only COMPONENT_ENABLED_STATE_DEFAULT counts as visible. An explicitly enabled or
        // disabled state shows the "show" item instead.
        val isIconVisible = packageManager
            .getComponentEnabledSetting(iconComponent) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        menuInflater.inflate(R.menu.menu_preview, menu)
        if (isIconVisible) {
            menu.findItem(R.id.show_app_icon).isVisible = false
            menu.findItem(R.id.hide_app_icon).isVisible = true
        } else {
            menu.findItem(R.id.show_app_icon).isVisible = true
            menu.findItem(R.id.hide_app_icon).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // DONT_KILL_APP keeps this process alive after the change. onPrepareOptionsMenu
            // re-reads the state to update the items.
            R.id.hide_app_icon -> packageManager.setComponentEnabledSetting(
                iconComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            R.id.show_app_icon -> packageManager.setComponentEnabledSetting(
                iconComponent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        }
        return true
    }

    /**
     * Repeats the check from onCreateOptionsMenu, so item visibility reflects changes made in
     * onOptionsItemSelected.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val isIconVisible = packageManager
            .getComponentEnabledSetting(iconComponent) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        if (isIconVisible) {
            menu.findItem(R.id.show_app_icon).isVisible = false
            menu.findItem(R.id.hide_app_icon).isVisible = true
        } else {
            menu.findItem(R.id.show_app_icon).isVisible = true
            menu.findItem(R.id.hide_app_icon).isVisible = false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        isInstalled = PackageUtils.isInstalled(this, targetPackage)
        // Example: if the installed version is 171206163, needsUpdate is true. If the package is
        // not installed, && short-circuits and the version is never queried.
        needsUpdate = isInstalled && PackageUtils.getVersionCode(this, targetPackage) < minVersionCode
        if (needsUpdate) {
            findViewById<TextView>(R.id.theme_summary).setText(R.string.preview_update_castbox_summery)
            findViewById<TextView>(R.id.action_button).setText(R.string.preview_btn_update)
        } else if (isInstalled) {
            findViewById<TextView>(R.id.theme_summary).setText(R.string.preview_summery)
            findViewById<TextView>(R.id.action_button).setText(R.string.preview_btn_apply)
        } else {
            findViewById<TextView>(R.id.theme_summary).setText(R.string.preview_castbox_summery)
            findViewById<TextView>(R.id.action_button).setText(R.string.preview_btn_install)
        }
        // Hides the bar that an apply tap made visible, for when the user returns to this screen.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    companion object {
        // Host app versions below this must be updated before a theme can be applied
        private val minVersionCode = 171206164
        /**
         * Appended directly after the target package, so it starts with "&" and ends with the
         * campaign key, whose value is the package name that follows it.
         */
        private var referrerParams = "&referrer=utm_source%3Dthemes%26utm_campaign%3D"
        /**
         * Public and mutable. It is used as the market target, the package checked for
         * installation and version, and the package of the apply broadcast's receiver.
         */
        var targetPackage = "fm.castbox.audiobook.radio.podcast"
    }
}
