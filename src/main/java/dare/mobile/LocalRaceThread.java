package dare.mobile;

final class LocalRaceThread extends Thread {

    private final GameState owner;

    LocalRaceThread(final GameState owner) {
        this.owner = owner;
    }

    public final void run() {
        // Prepares the network player before the race loader is created.
        NetworkPlayer.forPlayer(GameState.getNetwork(owner)).prepare();
        new RaceLoader(this, (Midlet) NetworkPlayer.forPlayer(GameState.getNetwork(owner)).getMidlet(), NetworkPlayer.forPlayer(GameState.getNetwork(owner)), 4, 0, 0, true, GameState.getMaxPlayers(owner));
    }

    static GameState getOwner(LocalRaceThread thread) {
        return thread.owner;
    }
}
