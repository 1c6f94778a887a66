/*
 * Prepares a hosted race on a background thread: it sends the prepare message through the host
 * link, stops the owner screen and opens the host garage screen. The thread passes itself to that
 * screen, which can read the chosen track name, map index, lap count and owner through the static
 * accessors.
 */
package dare.mobile;

import java.io.IOException;

final class RacePrepareThread extends Thread
{
    private final String trackName;
    private final int mapIndex;
    private final int lapCount;
    private final ConnectionListener owner;
    
    RacePrepareThread(final ConnectionListener owner, final String trackName, final int mapIndex, final int lapCount) {
        this.owner = owner;
        this.trackName = trackName;
        this.mapIndex = mapIndex;
        this.lapCount = lapCount;
    }
    
    /**
     * The order matters: the prepare message goes out and the menu stops before the host's garage
     * screen opens.
     */
    public final void run() {
        try {
            ConnectionListener.getHostTask(this.owner).sendPrepare();
            this.owner.stop();
            // This object is handed over as the source of the race settings read through the
            // static accessors below.
            new HostGarageScreen(this, (Midlet)this.owner.getMidlet(), this.owner, 4, 0, 0, true, this.owner);
        }
        catch (IOException ex) {
            // Any I/O failure while sending or opening the screen ends in a fatal error instead of
            // returning to the menu.
            Midlet.fatalError("Connection error during race prepeare");
        }
    }
    
    /**
     * These accessors take the thread as an argument rather than being instance methods, so
     * callers read the fields through the class.
     */
    static String getTrackName(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.trackName;
    }
    
    static int getMapIndex(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.mapIndex;
    }
    
    static int getLapCount(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.lapCount;
    }
    
    static ConnectionListener getOwner(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.owner;
    }
}
