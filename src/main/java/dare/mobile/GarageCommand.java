/*
 * Menu text entry that, when selected, calls MainMenu.openNewGame with the main menu it was built
 * with.
 */
package dare.mobile;

import unnamed.TextScreen;

final class GarageCommand extends TextScreen
{

    GarageCommand(MainMenu menu, String s, CachedPicture cachedpicture)
    {
        super(s);
        owner = menu;
    }

    public final void onSelect()
    {
        MainMenu.openNewGame(owner);
    }

    private final MainMenu owner;
}
