/*
 * Menu entry whose selection starts a WarnNewGameThread with itself; the static getOwner lets
 * other package classes reach the private menu screen.
 */
package dare.mobile;

import unnamed.TextScreen;

final class StartRaceCommand extends TextScreen {
    private final GameMenuScreen owner;

    StartRaceCommand(final GameMenuScreen owner, String text, CachedPicture group, String label) {
        super(text, null, label);
        this.owner = owner;
    }

    /* The work is done in a separate thread */

    public final void onSelect() {
        new WarnNewGameThread(this).start();
    }

    static GameMenuScreen getOwner(StartRaceCommand command) {
        return command.owner;
    }
}
