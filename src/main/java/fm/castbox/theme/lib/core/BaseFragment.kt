package fm.castbox.theme.lib.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.trello.rxlifecycle2.components.support.RxFragment

import fm.castbox.theme.lib.core.player.PlayerClient

/**
 * Fragment that inflates the layout of [getLayoutId] and calls [onShow] on every resume.
 */
abstract class BaseFragment : RxFragment() {
    /**
     * The host's player, null until the screen's host connection hands one in.
     */
    var player: PlayerClient? = null

    /**
     * True while the fragment holds its layout, so that its views can be looked up.
     */
    val isFragmentReady: Boolean
        get() = view != null

    abstract fun getLayoutId(): Int

    /**
     * Runs on each resume, and again when a host connection hands in a player, so it may run while
     * player is still null.
     */
    open fun onShow() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onResume() {
        super.onResume()
        onShow()
    }
}
