// Stand-in for the podcast app's (the host's) binder interface of player callbacks, written from
// what PlayerClient overrides. Plain Java, since aidl refuses the overloaded onPlayModeChanged.
package fm.castbox.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPlayerCallback extends IInterface {
    void onPlaylistChanged() throws RemoteException;

    void onVolumeChanged(float volume) throws RemoteException;

    void onPlayModeChanged(int mode) throws RemoteException;

    void onPlayModeChanged(int mode, int index) throws RemoteException;

    void onProgressChanged(long position, long duration, long bufferedPosition) throws RemoteException;

    void onEpisodeIdChanged(String eid) throws RemoteException;

    void onEpisodeSwitched(String eid, String lastEid) throws RemoteException;

    void onLoopChanged(boolean looping) throws RemoteException;

    void onPlayStateChanged() throws RemoteException;

    void onSpeedChanged(float speed) throws RemoteException;

    /** The local binder of a callback; calls reach it directly, in this process. */
    abstract class Stub extends Binder implements IPlayerCallback {
        /**
         * Unlike aidl-generated Stubs, no descriptor is attached, so queryLocalInterface gives
         * null.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
