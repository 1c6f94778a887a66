package dare.mobile;

import unnamed.TextScreen;

/**
 * Menu entry that opens the race selection.
 */
final class LoadRaceCommand extends TextScreen {
    private final GameMenuScreen owner;

    LoadRaceCommand(final GameMenuScreen owner, String text, CachedPicture group, String label) {
        super(text, null, label);
        this.owner = owner;
    }

    /* Shows the loading screen and continues in a separate thread */

    public final void onSelect() {
        Midlet.show(Midlet.getLoadingScreen());

        new RaceSelectThread(owner).start();
    }
}
