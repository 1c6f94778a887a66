/*
 * Stops the game's server-link listener and then builds a network race selection screen for it
 * from that listener's midlet and parent screen. Any exception is reported through
 * Midlet.fatalError along with its class and message.
 */
package dare.mobile;

/**
 * Opens the race selection for the network session.
 */
final class NetworkRaceSelectThread extends Thread {
    private final NetworkCommandHandler owner;

    NetworkRaceSelectThread(NetworkCommandHandler p) {
        super();

        owner = p;
    }

    public final void run() {
        try {
            ServerLink.getListener(NetworkCommandHandler.getGame(owner)).stop();
            new RaceSelectScreen((Midlet) ServerLink.getListener(NetworkCommandHandler.getGame(owner)).getMidlet(), ServerLink.getListener(NetworkCommandHandler.getGame(owner)).getParentScreen(), true, ServerLink.getListener(NetworkCommandHandler.getGame(owner)));

            return;
        } catch(Exception e) {
            Midlet.fatalError("Can't open race select screen (" + e.getClass() + " with message: " + e.getMessage() + ")");
            e.printStackTrace();
        }
    }
}
