package fm.castbox.theme.lib.core.model

/**
 * The channel that an episode belongs to.
 */
class Channel {
    /**
     * Gson leaves it null when the host's JSON has no channel title.
     */
    var title: String? = null
}
