/*
 * Menu tests on the emulated phone. Options change only on Ok, not on Cancel, and quitting saves
 * them for the next start. A newline in a wrapped text ends its line, and a cleared menu reloads
 * with nothing selected. Help opens the message box and Back returns to the main menu. Drawing
 * from an offset into a char array gives the same pixels as drawing those characters from the
 * start.
 */
package dare.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class MenuTest {

    /**
     * isEffectsOn answers these Boolean objects, so assertEquals compares them directly.
     */
    private static final Boolean ON = Boolean.TRUE, OFF = Boolean.FALSE;

    /** The effects option is the last of the options page; RIGHT flips it. */
    private static void flipEffects() throws Exception {
        // The options page must be showing before the seven DOWN presses reach the effects option.
        Phone.await("OptionsScreen", 5000);
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT);
    }

    /** The pixels of a piece of a char array drawn with the menu font. */
    private static int[] drawChars(Object font, String text, int offset) throws Exception {
        // Draws two characters taken from offset into a blank 60 x 20 image and reads back all its
        // pixels, so two drawings can be compared pixel by pixel.
        Object image = Phone.call("javax.microedition.lcdui.Image", "createImage", 60, 20);
        Phone.call(font, "drawChars", Phone.call(image, "getGraphics"), text.toCharArray(), 10, 2, 0, offset, 2);
        int[] pixels = new int[60 * 20];
        Phone.call(image, "getRGB", pixels, 0, 60, 0, 0, 60, 20);
        return pixels;
    }

    @Test
    public void optionsChangeOnOkNotOnCancelAndQuitSavesThem() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone.startAtMenu(store);
        assertEquals(ON, Phone.call("unnamed.GameState", "isEffectsOn"));

        // Main menu: one DOWN reaches Options.
        Phone.press(Phone.DOWN);                                 // Options
        Phone.press(Phone.FIRE);
        flipEffects();
        Phone.press(Phone.RIGHT_SOFT);                           // Cancel
        Phone.await("MainMenu", 5000);
        // Cancel must leave the effects on, the value a fresh store starts with.
        assertEquals(ON, Phone.call("unnamed.GameState", "isEffectsOn"));

        // The main menu keeps Options selected, so FIRE opens it again.
        Phone.press(Phone.FIRE);                                 // Options again
        flipEffects();
        Phone.press(Phone.LEFT_SOFT);                            // Ok
        Phone.await("MainMenu", 5000);
        assertEquals(OFF, Phone.call("unnamed.GameState", "isEffectsOn"));

        // Two more DOWN presses move from Options past Help to Quit.
        Phone.press(Phone.DOWN);                                 // Help
        Phone.press(Phone.DOWN);                                 // Quit
        Phone.press(Phone.FIRE);
        // The pause gives Quit time to write the options before the game starts again on the same
        // store.
        Phone.pause(1000);

        Phone.startAtMenu(store);
        assertEquals(OFF, Phone.call("unnamed.GameState", "isEffectsOn"));
    }

    /** Help paragraphs and menu texts are wrapped by TextWrapper; a newline ends its line. */
    @Test
    public void aNewlineInAWrappedTextEndsTheLine() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        // The text is built with CharBuffer's String constructor and wrapped at a width of 176
        // with the small font.
        Object text = Phone.gameClass("dare.mobile.CharBuffer").getConstructor(String.class).newInstance("Up:\nnitro");
        Object wrapper = Phone.make("unnamed.TextWrapper", text, Integer.valueOf(4));
        Phone.call(wrapper, "wrap", Integer.valueOf(176), Phone.call("dare.mobile.Midlet", "getSmallFont"));
        Object[] lines = (Object[]) Phone.field(wrapper, "lines");
        // The newline must end the first line, giving two lines, the first being "Up:" once its
        // padding is trimmed.
        assertEquals(2, lines.length);
        assertEquals("Up:", lines[0].toString().trim());
    }

    @Test
    public void aClearedMenuSelectsNothingAndReloads() throws Exception {
        Object menu = Phone.startAtMenu(new MemoryRecordStoreManager());
        Phone.call(menu, "clear");
        Phone.call(menu, "reload");
        // After clear, the reloaded menu reports -1 for its selection and the main menu must still
        // be showing.
        assertEquals(-1, Phone.call(menu, "getSelected"));
        Phone.await("MainMenu", 1000);
    }

    @Test
    public void helpOpensInTheMessageBoxAndBackReturnsToTheMenu() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        // Two DOWN presses reach Help; FIRE opens it in a MenuCanvas message box, and LEFT_SOFT
        // leaves it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("MenuCanvas", 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("MainMenu", 5000);
    }

    @Test
    public void textFromAnOffsetOfACharArrayDrawsThoseCharacters() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Object font = Phone.call("dare.mobile.Midlet", "getMenuFont");
        // "--AB" drawn from offset 2 must give exactly the pixels of "AB" drawn from offset 0.
        assertArrayEquals(drawChars(font, "AB", 0), drawChars(font, "--AB", 2));
    }
}
