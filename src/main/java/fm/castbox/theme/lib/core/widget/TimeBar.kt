package fm.castbox.theme.lib.core.widget

/**
 * A seek bar that reports the user's scrubbing.
 */
interface TimeBar {
    interface OnScrubListener {
        fun onScrubStart(timeBar: TimeBar)

        /**
         * position is clamped to 0..duration, in the same units as the bar's duration.
         */
        fun onScrubMove(timeBar: TimeBar, position: Long)

        /**
         * A canceled scrub ends at `position` but should not seek.
         */
        fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean)
    }
}
