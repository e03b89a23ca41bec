/*
 * Converts dp to whole pixels by the system display density, rounding to nearest.
 */
package fm.castbox.theme.lib.core.util

import android.content.res.Resources

object ScreenUtils {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
