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
            NetworkPlayer.setGame(GameState.getNetwork(owner), Midlet.startNetworkGame(GameState.getMaxPlayers(owner),
                    hostAddress, port, playerCount, null, GameState.getNetwork(owner), NetworkPlayer.getSendCounterD(GameState.getNetwork(owner)), NetworkPlayer.getSendCounterE(GameState.getNetwork(owner)), NetworkPlayer.getSendCounterF(GameState.getNetwork(owner)), NetworkPlayer.getSendCounterA(GameState.getNetwork(owner)), NetworkPlayer.getSendCounterB(GameState.getNetwork(owner)), NetworkPlayer.getSendCounterC(GameState.getNetwork(owner))));

            GameState.getNetwork(owner).sendCloseRequest();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure to start is fatal and reported with the exception class and message.
            Midlet.fatalError("Can't start race (" + ex.getClass() + " with message "
                    + ex.getMessage() + ")");
        }
    }
}
