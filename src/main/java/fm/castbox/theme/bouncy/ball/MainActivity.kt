/*
 * Entry activity that places the loading screen in its content frame. It logs the query of any
 * media-play-from-search intent, whether that intent comes at launch or later through onNewIntent.
 */
package fm.castbox.theme.bouncy.ball

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.Log

import fm.castbox.theme.lib.core.BaseActivity

class MainActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LoadingFragment drives the rest of the flow and finishes this activity once its timer
        // completes.
        supportFragmentManager.beginTransaction()
            .add(R.id.content_frame, Fragment.instantiate(this, LoadingFragment::class.java.name, null))
            .commit()
        handleSearchIntent(intent)

    }

    override fun onNewIntent(intent: Intent) {
        handleSearchIntent(intent)
    }

    companion object {
        private fun handleSearchIntent(intent: Intent?) {
            // With the null-checked call, a null intent compares unequal and nothing is logged. A
            // missing query is logged as null.
            if (intent?.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
                Log.d("MainActivity", "Starting from voice search query=" + intent.extras?.getString(SearchManager.QUERY))
            }
        }
    }
}
