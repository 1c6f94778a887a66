/*
 * Starts a network race off the calling thread. It passes the map, lap count and the player's send
 * counters to Midlet.startNetworkGame, stores the returned game on the player and then sends the
 * ready message. An IOException from either step ends the application with a fatal error naming
 * the exception.
 */
package dare.mobile;

import java.io.IOException;

final class NetworkGameThread extends Thread {

    private final String mapPath;
    private final int mapIndex;
    private final GameState owner;
    private final int laps;

    NetworkGameThread(final GameState owner, final String mapPath, final int mapIndex, final int laps) {
        this.owner = owner;
        this.mapPath = mapPath;
        this.mapIndex = mapIndex;
        this.laps = laps;
    }

    public final void run() {
        try {
            // Starts the network game using the player's six send counters, then tells the host
            // that this player is ready.
            NetworkPlayer.setGame(GameState.getPlayer(owner), Midlet.startNetworkGame(GameState.getMenu(owner),
                    mapPath, mapIndex, laps, null, GameState.getPlayer(owner), NetworkPlayer.getSendCounterD(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterE(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterF(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterA(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterB(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterC(GameState.getPlayer(owner))));

            // Within this thread, ready is sent only after the started game has been stored on the
            // player.
            GameState.getPlayer(owner).sendReady();
        } catch (IOException ex) {
            ex.printStackTrace();
            Midlet.fatalError("Can't start race (" + ex.getClass() + " with message "
                    + ex.getMessage() + ")");
        }
    }
}
