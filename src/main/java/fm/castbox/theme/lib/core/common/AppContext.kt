package fm.castbox.theme.lib.core.common

import android.app.Application

/**
 * Holds the Application that BaseActivity hands in, for code that has no Context of its own.
 */
object AppContext {
    private lateinit var application: Application

    fun init(app: Application) {
        // Every BaseActivity's onCreate sets this again; it is the same Application each time.
        application = app
    }

    /**
     * Throws while no BaseActivity has set the Application.
     */
    fun application(): Application = application
}
