/*
 * The player sets the position, buffered position and duration, none of which redraws alone, and
 * then calls update() to redraw. Drawing and touch both map between time and x along a bar that is
 * inset by the scrubber radius at each end. While a drag is on, the bar draws scrubPosition in
 * place of the player's position, so position updates that arrive mid-drag do not move the
 * scrubber away from the finger. A duration of zero or less, including the initial TIME_UNSET,
 * leaves only the empty track and turns touch off.
 */
package fm.castbox.theme.lib.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import fm.castbox.theme.lib.core.util.ScreenUtils

/**
 * Draws the track, the buffered part, the played part and a scrubber; a touch drag scrubs and is
 * reported to the [TimeBar.OnScrubListener]. Nothing scrubs while the duration is unset.
 */
class CastBoxTimeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), TimeBar {
    private var listener: TimeBar.OnScrubListener? = null
    private var position = 0L
    private var bufferedPosition = 0L
    /**
     * Starts at TIME_UNSET, which is negative, so drawing stops after the track and touch is
     * refused until setDuration gets a positive value.
     */
    private var duration = TIME_UNSET
    /**
     * While true, onDraw shows scrubPosition rather than position. Only ACTION_DOWN sets it and
     * only ACTION_UP or ACTION_CANCEL clears it.
     */
    private var scrubbing = false
    private var scrubPosition = 0L

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barHeight = ScreenUtils.dpToPx(4).toFloat()
    private val scrubberRadius = ScreenUtils.dpToPx(6).toFloat()

    fun setListener(l: TimeBar.OnScrubListener) {
        listener = l
    }

    /**
     * None of the setters invalidates the view; the caller must call update() afterwards to see
     * the change.
     */
    fun setPosition(p: Long) {
        position = p
    }

    fun setBufferedPosition(p: Long) {
        bufferedPosition = p
    }

    fun setDuration(d: Long) {
        duration = d
    }

    fun update() {
        invalidate()
    }

    /**
     * The bar starts one scrubber radius inside the padding, so a scrubber drawn at position 0
     * still fits inside the view.
     */
    private fun barLeft(): Float = paddingLeft + scrubberRadius

    private fun barRight(): Float = width - paddingRight - scrubberRadius

    // The x of a position on the bar; positions outside 0..duration stay at the bar's ends.
    private fun xOf(p: Long): Float = barLeft() + (barRight() - barLeft()) * p.coerceIn(0L, duration) / duration

    /**
     * Maps a touch x back to a time, clamped to 0..duration. For a bar from x 10 to 110 and a
     * duration of 90000, x 60 gives 0.5 × 90000 = 45000, and any x at or past 110 gives 90000.
     */
    private fun positionAt(x: Float): Long = (((x - barLeft()) / (barRight() - barLeft())).coerceIn(0f, 1f) * duration).toLong()

    override fun onDraw(canvas: Canvas) {
        val top = height / 2f - barHeight / 2
        val bottom = top + barHeight
        paint.color = TRACK_COLOR
        canvas.drawRect(barLeft(), top, barRight(), bottom, paint)
        // Returning here also keeps xOf from dividing by a zero or negative duration.
        if (duration <= 0) return
        paint.color = BUFFERED_COLOR
        canvas.drawRect(barLeft(), top, xOf(bufferedPosition), bottom, paint)
        // During a drag the finger's time is drawn, so the played part follows the touch rather
        // than the player.
        val played = xOf(if (scrubbing) scrubPosition else position)
        paint.color = PLAYED_COLOR
        canvas.drawRect(barLeft(), top, played, bottom, paint)
        // The scrubber is drawn in the played colour, centred on the end of the played part.
        canvas.drawCircle(played, height / 2f, scrubberRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the gesture unconsumed, so this view gets no further events of
        // that gesture.
        if (duration <= 0) return false
        val p = positionAt(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scrubbing = true
                scrubPosition = p
                // Stops a scrolling parent from taking over a drag that moves sideways or
                // vertically.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onScrubStart(this)
            }
            // A move counts only after a DOWN started a scrub here.
            MotionEvent.ACTION_MOVE -> if (scrubbing) {
                scrubPosition = p
                listener?.onScrubMove(this, p)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (scrubbing) {
                scrubbing = false
                val canceled = event.actionMasked == MotionEvent.ACTION_CANCEL
                // A canceled gesture ends where the finger last was, not at the event's x.
                if (!canceled) scrubPosition = p
                // On cancel the listener gets the last ACTION_DOWN or ACTION_MOVE time, together
                // with canceled = true.
                listener?.onScrubStop(this, scrubPosition, canceled)
            }
        }
        // Redraws after every handled event and returns true, so the rest of the gesture keeps
        // coming to this view.
        invalidate()
        return true
    }

    companion object {
        /**
         * Negative, so every duration <= 0 check treats it as unset.
         */
        const val TIME_UNSET = Long.MIN_VALUE + 1

        /**
         * ARGB colours: the track is a fainter white than the buffered part, and the played part
         * is opaque white.
         */
        private const val TRACK_COLOR = 0x33FFFFFF
        private const val BUFFERED_COLOR = 0x77FFFFFF
        private const val PLAYED_COLOR = Color.WHITE
    }
}
