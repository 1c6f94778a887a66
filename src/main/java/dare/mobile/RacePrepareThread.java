package dare.mobile;

import java.io.IOException;

/**
 * Background thread that loads race data and then hands control on to the race, so the UI is not
 * blocked while loading.
 */
final class RacePrepareThread extends Thread
{
    private final String trackName;
    private final int playerCount;
    private final int lapCount;
    private final ConnectionListener owner;
    
    RacePrepareThread(final ConnectionListener owner, final String s, final int i, final int j) {
        this.owner = owner;
        this.trackName = s;
        this.playerCount = i;
        this.lapCount = j;
    }
    
    /**
     * The order matters: loading must finish before startRace, and the RaceStarter is created only
     * after that.
     */
    public final void run() {
        try {
            ConnectionListener.getHostTask(this.owner).sendPrepare();
            this.owner.stop();
            new StartRaceCommand2(this, (Midlet)this.owner.getMidlet(), this.owner, 4, 0, 0, true, this.owner);
        }
        catch (IOException ex) {
            Midlet.fatalError("Connection error during race prepeare");
        }
    }
    
    /**
     * These static accessors let other classes in the package read the private fields.
     */
    static String getTrackName(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.trackName;
    }
    
    static int getPlayerCount(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.playerCount;
    }
    
    static int getLapCount(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.lapCount;
    }
    
    static ConnectionListener getOwner(final RacePrepareThread racePrepareThread) {
        return racePrepareThread.owner;
    }
}
