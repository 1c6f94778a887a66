/*
 * Builds the title menu: the constructor calls reload and show, and onStart fills the canvas with
 * play, options, help and quit commands and then sets the menu font. onStop records the
 * highlighted item before clearing, so the next onStart restores the same selection. The static
 * helpers open the game and options screens for the commands. loadItems reads a resource of UTF
 * strings into CharBuffers.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import unnamed.MenuCanvas;

public final class MainMenu extends MenuCanvas {

    /**
     * Kept across onStop and onStart so the cursor returns to the item that was selected when the
     * menu was left; it starts at the first item.
     */
    private int selectedIndex = 0;

    public MainMenu(final Midlet midlet) {
        super(midlet, null, null,
                new CachedPicture("/pkgs/imgs/dare.spp"), null, null,
                Midlet.getBackground(), "mainmenu.", false, true);

        reload();
        show();
    }

    public final void onStart() {
        setDefaultTitleText(new CharBuffer(localize("mainmenu.ticker", "Copyright \u00a9 2008 Northwind Games. All rights reserved")));

        GarageCommand cmdNewGame = new GarageCommand(this, localize("mainmenu.play", "Play"), null);
        BackCommand cmdOptions = new BackCommand(this, localize("mainmenu.options", "Options"), null);
        HelpCommand cmdHelp = new HelpCommand(this, localize("mainmenu.help", "Help"), null);
        QuitCommand cmdQuit = new QuitCommand(this, localize("mainmenu.quit", "Quit"), null);

        addItem(cmdNewGame);
        addItem(cmdOptions);
        addItem(cmdHelp);
        addItem(cmdQuit);

        // The first call only tests font creation, so a failure there and a failure during layout
        // produce different exception messages.
        try {
            Midlet.getMenuFont();
        } catch (Exception ex) {
            throw new IllegalArgumentException(" create font error " + ex.getClass() + " message " + ex.getMessage());
        }
        try {
            setFontAndLayout(Midlet.getMenuFont(), true);
        } catch (Exception ex) {
            throw new IllegalArgumentException(" set font error " + ex.getClass() + " message " + ex.getMessage());
        }

        setSelected(selectedIndex);
    }

    public final void onStop() {
        selectedIndex = getSelected();
        clear();
    }

    /**
     * The menu key acts as if fire were pressed on item 3, the fourth one added, which is the quit
     * command.
     */
    public final void onMenuKey() {
        getItem(3).onKey(FIRE);
    }
    
    public final void keyPressed(int code) {
        switch (code) {
            // The star key disposes both fonts and dumps the picture cache.
            case KEY_STAR:
                Midlet.getMenuFont().clearCache(-1);
                Midlet.getSmallFont().clearCache(-1);
                CachedPicture.dumpCache();
                break;

            default:
                super.keyPressed(code);
                break;
        }
    }

    static void openNewGame(MainMenu menu) {
        new GameMenuScreen((Midlet) menu.getMidlet(), menu);
    }

    static void openOptions(MainMenu menu) {
        new OptionsScreen(menu.getMidlet(), menu, 2);
    }

    /**
     * Reads UTF strings back to back until the stream reports no bytes available, and closes the
     * stream even if a read fails. An empty resource yields an empty array, and a missing one
     * raises an IOException naming the path.
     */
    static CharBuffer[] loadItems(final MainMenu menu, final String path) throws IOException {
        InputStream in;
        if ((in = menu.getClass().getResourceAsStream(path)) != null) {
            DataInputStream din = new DataInputStream(in);
            Vector items = new Vector();
            try {
                while (din.available() > 0) {
                    items.addElement(din.readUTF());
                }
            } finally {
                din.close();
            }

            CharBuffer[] max = new CharBuffer[items.size()];

            for (int i = 0; i < items.size(); ++i) {
                max[i] = new CharBuffer((String) items.elementAt(i));
            }

            return max;
        }
        throw new IOException("File not found: " + path);
    }
}
