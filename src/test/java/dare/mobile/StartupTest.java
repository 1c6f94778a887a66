package dare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class StartupTest {

    @Test
    public void firstRunAsksForOptionsThenLaterStartsOpenTheMainMenu() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone.start(store);
        Phone.await("OptionsScreen", 15000);
        Phone.press(Phone.LEFT_SOFT);                  // Ok on the language page
        Phone.pause(500);
        Phone.await("OptionsScreen", 5000);
        Phone.press(Phone.LEFT_SOFT);                  // Ok on name, controls and sound
        Displayable menu = Phone.await("MainMenu", 5000);
        assertEquals(4, Phone.call(menu, "getItemCount"));

        MIDletBridge.getMIDletAccess().destroyApp(true);
        Phone.start(store);
        menu = Phone.await("MainMenu", 15000);
        assertEquals(4, Phone.call(menu, "getItemCount"));
    }

    @Test
    public void resumeAfterAPauseKeepsTheScreen() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Phone.press(Phone.FIRE);                       // Play
        Displayable games = Phone.await("GameMenuScreen", 5000);
        MIDletBridge.getMIDletAccess().pauseApp();     // e.g. a call comes in
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(500);
        assertSame(games, Phone.current());
    }
}
