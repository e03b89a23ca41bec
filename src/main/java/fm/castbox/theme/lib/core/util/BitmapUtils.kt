package fm.castbox.theme.lib.core.util

import android.graphics.Bitmap

object BitmapUtils {
    /**
     * Crops the centred square of the bitmap, for the square thumb; a 40 by 20 bitmap gives its
     * middle 20 by 20.
     */
    fun process(bitmap: Bitmap): Bitmap {
        val size = Math.min(bitmap.width, bitmap.height)
        // Integer halving rounds down: a 41 by 20 bitmap starts its crop at x 10.
        return Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
    }
}
