package fm.castbox.theme.lib.core

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import fm.castbox.theme.lib.core.common.AppContext

/**
 * Activity that shows the layout of [layoutId] and hands the Application to [AppContext].
 */
abstract class BaseActivity : AppCompatActivity() {
    abstract fun layoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppContext is set before setContentView, so views inflated from the layout can already
        // reach the Application.
        AppContext.init(application)
        setContentView(layoutId())
    }
}
