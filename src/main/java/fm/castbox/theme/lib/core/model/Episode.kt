package fm.castbox.theme.lib.core.model

/**
 * An episode of the host's playlist, as Gson reads it from the host's JSON.
 */
class Episode {
    var title: String? = null
    var coverUrl: String? = null
    var coverUrlBig: String? = null
    /**
     * Gson leaves it false when the JSON has no radio field.
     */
    var radio: Boolean = false
    var channel: Channel? = null
}
