package fm.castbox.theme.lib.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object MarketUtils {
    /**
     * Opens the market's page of `query`: a package id, with any parameters appended to it.
     */
    fun openMarket(context: Context, query: String) {
        // The query goes into the URI unencoded, so parameter values must already be
        // percent-encoded.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + query)))
    }
}
