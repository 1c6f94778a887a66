/*
 * Menu entry that, when selected, calls GameMenuScreen.startLoading with its menu screen.
 */
package dare.mobile;

import unnamed.TextScreen;

final class ExitCommand extends TextScreen {
    private final GameMenuScreen owner;

    ExitCommand(GameMenuScreen p, String text, CachedPicture group, String label) {
        super(text, null, label);
        owner = p;
    }

    public final void onSelect() {
        GameMenuScreen.startLoading(owner);
    }
}
