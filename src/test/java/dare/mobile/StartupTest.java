/*
 * Checks start-up against in-memory record stores: the first-run options flow and a second start
 * on the same store going straight to a four-item main menu, a broken image failing rather than
 * retrying with a full cache, an empty store from an interrupted first run asking for options
 * again, and pause then resume keeping the shown screen.
 */
package dare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;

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

        // The same store instance is passed to the second start, so the options saved by the first
        // run are found and the options pages are skipped.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Phone.start(store);
        menu = Phone.await("MainMenu", 15000);
        assertEquals(4, Phone.call(menu, "getItemCount"));
    }

    @Test
    public void aBrokenImageFailsInsteadOfRetryingForeverWhenTheCacheIsFull() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        assertTrue(((Integer) Phone.call("dare.mobile.CachedPicture", "getCacheBytes")).intValue() >= 10000);
        // The phone also finds the test's files: here a small image whose palette offset is past its end.
        Phone.call(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader(), "addURL",
            new URL(StartupTest.class.getResource("/imgs/broken.spp"), ".."));
        final Object broken = Phone.make("dare.mobile.CachedPicture", "/imgs/broken.spp", Boolean.FALSE);
        final Throwable[] failure = new Throwable[1];
        // The daemon thread with a 10 s join keeps an endless retry from hanging the test; failure
        // stays null and the assertion fails. getCause unwraps the InvocationTargetException
        // thrown by Method.invoke.
        Thread load = new Thread(() -> {
            try {
                Phone.call(broken, "getFrame", Integer.valueOf(0x0aff0000));
            } catch (Exception e) {
                failure[0] = e.getCause();
            }
        });
        load.setDaemon(true);
        load.start();
        load.join(10000);
        assertTrue("load failed with " + failure[0], failure[0] instanceof RuntimeException);
    }

    @Test
    public void aFirstRunEndedBeforeAnySaveAsksForOptionsAgain() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // Creating and closing the store without records makes it exist but empty.
        store.openRecordStore("dare_nitro_store", true).closeRecordStore();  // left empty by that run
        Phone.start(store);
        Phone.await("OptionsScreen", 15000);
    }

    @Test
    public void resumeAfterAPauseKeepsTheScreen() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Phone.press(Phone.FIRE);                       // Play
        Displayable games = Phone.await("GameMenuScreen", 5000);
        // pauseApp and startApp are called directly on the MIDlet, as the system would around an
        // interruption.
        MIDletBridge.getMIDletAccess().pauseApp();     // e.g. a call comes in
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(500);
        assertSame(games, Phone.current());
    }
}
