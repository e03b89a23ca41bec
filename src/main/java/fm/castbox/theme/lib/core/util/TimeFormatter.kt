/*
 * Formats a millisecond time as zero-padded hours, minutes and seconds, dropping any part below a
 * second.
 */
package fm.castbox.theme.lib.core.util

object TimeFormatter {
    /**
     * Formats milliseconds as "HH:MM:SS"; 3723000 gives "01:02:03".
     */
    fun format(ms: Long): String {
        val seconds = ms / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
