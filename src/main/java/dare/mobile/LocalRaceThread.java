/*
 * Runs on its own thread to stop the network menu and open the garage slot screen for a local
 * race. It reaches the player, midlet and menu through the shared GameState it was given.
 */
package dare.mobile;

final class LocalRaceThread extends Thread {

    private final GameState owner;

    LocalRaceThread(final GameState owner) {
        this.owner = owner;
    }

    public final void run() {
        // Stops the network menu before the client's garage screen is created.
        NetworkPlayer.getOwner(GameState.getPlayer(owner)).stop();
        // Creating the screen is the whole step; the instance is not kept here.
        new GarageSlotScreen(this, (Midlet) NetworkPlayer.getOwner(GameState.getPlayer(owner)).getMidlet(), NetworkPlayer.getOwner(GameState.getPlayer(owner)), 4, 0, 0, true, GameState.getMenu(owner));
    }

    static GameState getOwner(LocalRaceThread thread) {
        return thread.owner;
    }
}
