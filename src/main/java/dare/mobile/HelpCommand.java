package dare.mobile;

import java.io.IOException;

import unnamed.GameState;
import unnamed.Localizer;
import unnamed.TextScreen;

/**
 * Command that displays the help screen.
 */
final class HelpCommand extends TextScreen {

    /**
     * Reference to the main menu.
     */
    private final MainMenu owner;


    /**
     * Creates a new help command.
     * 
     * @param menu
     *            reference to the main menu owner of this command.
     * @param id
     *            command ID.
     * @param image
     *            icon for the command.
     */
    HelpCommand(MainMenu menu, String id, CachedPicture image) {
        super(id);
        owner = menu;
    }


    public final void onSelect() {
        // read help text from file
        final String fileRoot = "/lang/help/" + Localizer.readLanguageList(this, true)[GameState.getLanguage()] + ".txt";
        CharBuffer[] items;

        System.out.println("Getting help from file: " + fileRoot);
        try {
            // If this file cannot be read, en_US is tried next; if that fails too, a single line
            // naming the first file is shown instead, so items is never left unset.
            items = MainMenu.loadItems(owner, fileRoot);
        } catch (IOException e) {
            System.out.println("WARNING: Can't read help file " + fileRoot + ", will read default file (en_US)");
            e.printStackTrace();

            try {
                items = MainMenu.loadItems(owner, "/lang/help/en_US.txt");
            } catch (IOException e2) {
                System.out.println("WARNING: Can't read read default file (en_US)");
                e2.printStackTrace();

                items = new CharBuffer[1];
                items[0] = new CharBuffer("Error reading help file: " + fileRoot);
            }
        }

        // we share the background of the midlet
        Midlet.show(new MenuCanvas(owner,
            items,
            Midlet.getBackground(),
            owner.localize("mainmenu.helptitle", "HELP"),
            owner.localize(".back", "Back"),
            null));
    }
}
