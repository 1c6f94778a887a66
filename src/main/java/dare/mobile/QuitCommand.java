/*
 * Menu entry that, when selected, ends the application by calling destroyApp(false) on the owning
 * main menu's midlet.
 */
package dare.mobile;

import unnamed.TextScreen;

final class QuitCommand extends TextScreen {

    private final MainMenu owner;


    QuitCommand(MainMenu menu, String id, CachedPicture image) {
        super(id);
        owner = menu;
    }


    public final void onSelect() {
        ((Midlet) owner.getMidlet()).destroyApp(false);
    }
}
