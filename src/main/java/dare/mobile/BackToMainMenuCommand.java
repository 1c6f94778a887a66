/*
 * Menu entry that, when selected, shows the screen that GameMenuScreen.getOwner returns for the
 * menu screen it was built with.
 */
package dare.mobile;

import unnamed.TextScreen;

final class BackToMainMenuCommand extends TextScreen {
    private final GameMenuScreen owner;

    BackToMainMenuCommand(final GameMenuScreen owner, final String label, CachedPicture sprite, final String title) {
        super(label, null, title);
        this.owner = owner;
    }

    public final void onSelect() {
        GameMenuScreen.getOwner(owner).show();
    }
}
