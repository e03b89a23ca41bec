// Stand-in for the podcast app's (the host's) binder interface of its player, written from what
// PlayerClient and the task classes call. Plain Java, like IPlayerCallback.
package fm.castbox.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemotePlayer extends IInterface {
    void registerCallback(IPlayerCallback callback) throws RemoteException;

    String getEpisodeJson(String eid) throws RemoteException;

    int getPlayMode() throws RemoteException;

    void setPlayMode(int playMode) throws RemoteException;

    int getCurrentIndex() throws RemoteException;

    boolean isLooping() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    float getSpeed() throws RemoteException;

    void pause() throws RemoteException;

    void togglePlay() throws RemoteException;

    void seekBy(long ms) throws RemoteException;

    void seekTo(long position) throws RemoteException;

    void stop() throws RemoteException;

    void next() throws RemoteException;

    void previous() throws RemoteException;

    void playIndex(int index) throws RemoteException;

    void sendEvent(String packageName, String eventName, String category, String itemName, long value)
            throws RemoteException;

    /**
     * The player's binder. This stand-in passes no calls across processes: asInterface hands back
     * the player that lives in this process, and null for any other binder.
     */
    abstract class Stub extends Binder implements RemotePlayer {
        private static final String DESCRIPTOR = RemotePlayer.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemotePlayer asInterface(IBinder binder) {
            // An aidl-generated Stub would wrap any other binder in a proxy; here the cast gives
            // null.
            return binder == null ? null : (RemotePlayer) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
