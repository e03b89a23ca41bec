package fm.castbox.theme.bouncy.ball.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import fm.castbox.aidl.RemotePlayer
import fm.castbox.theme.bouncy.ball.PreviewActivity
import fm.castbox.theme.bouncy.ball.R
import fm.castbox.theme.lib.core.BaseActivity
import fm.castbox.theme.lib.core.player.PlayerClient

/**
 * The locker screen that the host starts: shows LockerPlayerFragment and hands it a PlayerClient
 * once the host's player service is connected.
 */
class LockerActivity : BaseActivity() {
    /**
     * There is one fragment for the activity's life, so the connection can hand it the player
     * whenever the bind completes.
     */
    private val fragment = LockerPlayerFragment()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            fragment.player = PlayerClient(RemotePlayer.Stub.asInterface(binder))
            // The fragment's onResume may already have called onShow while player was null, so it
            // is called again now that a player exists.
            fragment.onShow()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    override fun layoutId(): Int = R.layout.activity_common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .add(R.id.content_frame, fragment)
            .commit()
        // The host's player service answers an intent whose action is RemotePlayer's class name.
        val intent = Intent(RemotePlayer::class.java.name).setPackage(PreviewActivity.targetPackage)
        // BIND_AUTO_CREATE starts the host's service if it is not running; onDestroy undoes this
        // bind.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}
