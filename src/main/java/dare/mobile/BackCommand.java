/*
 * Menu entry that, when selected, returns to its owning main menu by opening the options screen.
 */
package dare.mobile;

import unnamed.TextScreen;

final class BackCommand extends TextScreen {

    private final MainMenu owner;


    BackCommand(MainMenu menu, String id, CachedPicture image) {
        super(id);
        owner = menu;
    }


    public final void onSelect() {
        MainMenu.openOptions(owner);
    }
}
