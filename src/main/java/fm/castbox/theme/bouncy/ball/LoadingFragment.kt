/*
 * Shows a timed loading screen by playing a frame animation and updating a percentage label from a
 * runnable that reposts itself every 100 ms. The percentage is the time since the fragment was
 * constructed, measured against a 2000 ms duration. At 100 it opens PreviewActivity and finishes
 * the host activity. The runnable stops rescheduling once the activity is gone or finishing.
 */
package fm.castbox.theme.bouncy.ball

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import fm.castbox.theme.lib.core.BaseFragment

class LoadingFragment : BaseFragment() {
    /**
     * Captured at construction, so any delay before onActivityCreated already counts toward the
     * progress.
     */
    private val startTime = System.currentTimeMillis()
    override fun getLayoutId(): Int = R.layout.fragment_loading

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first tick runs synchronously here, and later ticks are posted by the runnable
        // itself.
        progressUpdater.run()
        val loadingAnimation = view!!.findViewById<ImageView>(R.id.loading).drawable as AnimationDrawable
        loadingAnimation.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val progressUpdater: Runnable = Runnable {
        if (null != activity && !activity!!.isFinishing) {
            // Example: 500 ms elapsed gives 500 / 2000 * 100 = 25. toInt truncates, so the label
            // never shows 100 before the switch.
            val percent = ((System.currentTimeMillis() - startTime).toFloat() / LoadingFragment.loadDuration * 100).toInt()
            if (percent >= 100) {
                val intent = Intent(activity, PreviewActivity::class.java)
                startActivity(intent)
                activity?.finish()
            } else {
                // %2d pads to width two, so 5 renders as " 5%" after the leading spaces.
                view!!.findViewById<TextView>(R.id.progress_text).text = String.format("  %2d%%", percent)
                view!!.findViewById<TextView>(R.id.progress_text).postDelayed(this.progressUpdater, 100)
            }
        }
    }

    companion object {
        private var loadDuration: Long = 2000
    }
}
