package dare.mobile;

import java.io.IOException;

final class NetworkGameThread extends Thread {

    private final String hostAddress;
    private final int port;
    private final GameState owner;
    private final int playerCount;

    NetworkGameThread(final GameState owner, final String hostAddress, final int port, final int playerCount) {
        this.owner = owner;
        this.hostAddress = hostAddress;
        this.port = port;
        this.playerCount = playerCount;
    }

    public final void run() {
        try {
            // Starts the network game using the player's six send counters, then asks the network
            // to close its request.
            NetworkPlayer.setGame(GameState.getPlayer(owner), Midlet.startNetworkGame(GameState.getMenu(owner),
                    hostAddress, port, playerCount, null, GameState.getPlayer(owner), NetworkPlayer.getSendCounterD(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterE(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterF(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterA(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterB(GameState.getPlayer(owner)), NetworkPlayer.getSendCounterC(GameState.getPlayer(owner))));

            GameState.getPlayer(owner).sendReady();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure to start is fatal and reported with the exception class and message.
            Midlet.fatalError("Can't start race (" + ex.getClass() + " with message "
                    + ex.getMessage() + ")");
        }
    }
}
