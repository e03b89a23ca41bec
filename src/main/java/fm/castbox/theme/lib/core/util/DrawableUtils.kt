/*
 * Wraps a bitmap in a drawable that takes its pixel density from the given resources.
 */
package fm.castbox.theme.lib.core.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object DrawableUtils {
    fun toDrawable(resources: Resources, bitmap: Bitmap): Drawable = BitmapDrawable(resources, bitmap)
}
