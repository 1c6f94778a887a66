/*
 * Garage tests on the emulated phone: buying cars, resprays and tuning must never charge more than
 * the player holds, even when the choice moves on while a soft key is still being handled. Chosen
 * shades must stay with each car as cars are cycled, and a garage stopped by another menu must
 * show and paint again. A bought car's colour, shade and tuning must come back from the store
 * after the game is destroyed and started again.
 */
package dare.mobile;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class GarageTest {

    /**
     * isCarUnlocked answers FALSE for a car the player owns and TRUE for one still on sale; these
     * constants name the two answers.
     */
    private static final Boolean OWNED = Boolean.FALSE, BUYABLE = Boolean.TRUE;

    private static Object state(String method, Object... args) throws Exception {
        return Phone.call("unnamed.GameState", method, args);
    }

    private static int money() throws Exception {
        return ((Integer) state("getMoney")).intValue();
    }

    /** Main menu Play, then Garage (item 4 of the game menu). */
    private static Displayable openGarage() throws Exception {
        // Play from the main menu, then four DOWN presses reach Garage.
        Phone.press(Phone.FIRE);
        Phone.await("GameMenuScreen", 5000);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        return Phone.await("GarageScreen", 5000);
    }

    /** Presses a soft key and, while its label still shows pressed, another key. */
    private static void softThen(int soft, int key) {
        // The soft key's press and release go straight to the display, so the next key reaches the
        // garage while that soft key is still being handled.
        Phone.display().keyPressed(soft);
        Phone.display().keyReleased(soft);
        Phone.press(key);
    }

    @Test
    public void nothingIsBoughtBeyondTheMoneyWhenTheChoiceMovesOnAtOk() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        openGarage();
        // Money is set after the garage opens, and the buy screen must go by this value.
        state("setMoney", Integer.valueOf(2000));
        Phone.press(Phone.FIRE);                                         // Select car
        Phone.press(Phone.RIGHT);                                        // car 1, 2000: Buy
        // The choice moves to car 2 at 4000 as Buy is handled; money stays 2000 and car 2 stays on
        // sale, so nothing is charged beyond what is held.
        softThen(Phone.RIGHT_SOFT, Phone.RIGHT);                         // Buy, then car 2, 4000
        assertEquals(2000, money());
        assertEquals(BUYABLE, state("isCarUnlocked", Integer.valueOf(2)));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);                                         // car 0, owned
        Phone.press(Phone.LEFT_SOFT);                                    // Select

        // With only 100 left, Ok on another shade of the car's own colour is paired with a move to
        // a colour dearer than 100.
        state("setMoney", Integer.valueOf(100));
        Phone.press(Phone.DOWN);                                         // Respray
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);                                           // own colour, another shade: Ok
        softThen(Phone.LEFT_SOFT, Phone.RIGHT);                          // Ok, then a colour dearer than 100
        // Nothing is charged, and car 0 has no new colour type recorded: it still reads -1.
        assertEquals(100, money());
        assertEquals(Integer.valueOf(-1), state("getCarType", Integer.valueOf(0)));
        Phone.press(Phone.RIGHT_SOFT);                                   // Cancel

        Phone.press(Phone.DOWN);                                         // Tuning
        // With no package chosen Ok is offered; moving on to package 1 at that moment must neither
        // charge nor tune, so the tuning stays 0.
        Phone.press(Phone.FIRE);                                         // no packages: Ok
        softThen(Phone.LEFT_SOFT, Phone.RIGHT);                          // Ok, then package 1
        assertEquals(100, money());
        assertEquals(Integer.valueOf(0), state("getCarTuning", Integer.valueOf(0)));
    }

    private static int shade(Displayable garage) {
        // carColor keeps the shade level in its top byte, so level 11 reads back as 11 from
        // 0x0B000000 plus any low 24 bits.
        return ((Integer) Phone.field(garage, "carColor")).intValue() >>> 24;
    }

    @Test
    public void savedShadesStayWhileCarsAreCycledAndTheGarageShowsAgain() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Displayable garage = openGarage();
        Phone.press(Phone.DOWN);                                         // Respray
        Phone.press(Phone.FIRE);
        // The colour is changed and its shade raised from 10 to 11 before the car is cycled.
        Phone.press(Phone.RIGHT);                                        // next colour, default level 10
        Phone.press(Phone.UP);                                           // level 11
        Phone.press(Phone.LEFT_SOFT);                                    // Ok
        Phone.press(Phone.UP);                                           // Select car
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);                                        // car 1, its own colour
        // Car 1 shows its own default of 13, and going back to car 0 must still show the 11 chosen
        // there.
        assertEquals(13, shade(garage));                         // the level every car starts with
        Phone.press(Phone.LEFT);
        assertEquals(11, shade(garage));

        // The parent menu's show stops the garage; showing it again and painting it on a 176 x 220
        // image must not throw.
        Phone.call(Phone.call(garage, "getParent"), "show");     // another menu stops the garage,
        Phone.call(garage, "show");                              // then it shows again
        Phone.call(garage, "paint", Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void boughtCarKeepsItsColourAndTuningAfterARestart() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone.startAtMenu(store);
        Displayable garage = openGarage();
        // The price is read from the garage's own car 1, so the test follows whatever that car
        // costs.
        int price = ((Integer) Phone.call(((Object[]) Phone.field(garage, "cars"))[1], "getCost")).intValue();

        Phone.press(Phone.FIRE);                                         // Select car
        // One short of the price: Buy must change neither the money nor the ownership.
        state("setMoney", Integer.valueOf(price - 1));
        Phone.press(Phone.RIGHT);                                        // car 1: too dear
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(price - 1, money());
        assertEquals(BUYABLE, state("isCarUnlocked", Integer.valueOf(1)));

        // With twice the price, moving away and back to car 1 and pressing Buy must leave exactly
        // one price.
        state("setMoney", Integer.valueOf(2 * price));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);                                   // Buy
        assertEquals(price, money());
        assertEquals(OWNED, state("isCarUnlocked", Integer.valueOf(1)));
        Phone.press(Phone.LEFT_SOFT);                                    // Select

        state("setMoney", Integer.valueOf(5000));
        Phone.press(Phone.DOWN);                                         // Respray
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);                                        // next colour
        Phone.press(Phone.UP);                                           // lighter shade
        Phone.press(Phone.LEFT_SOFT);                                    // Ok
        int colour = ((Integer) state("getCarType", Integer.valueOf(1))).intValue();
        int level = ((Integer) state("getCarLevel", Integer.valueOf(1))).intValue();
        // The respray is charged at getResprayPrice of the chosen colour.
        assertEquals(5000 - ((Integer) state("getResprayPrice", Integer.valueOf(colour))).intValue(), money());
        assertEquals(11, level);                                 // default level 10, one step up

        int before = money();
        Phone.press(Phone.DOWN);                                         // Tuning
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);                                        // Package 1
        Phone.press(Phone.LEFT_SOFT);                                    // Ok
        // Package 1 costs 1000 plus a tenth of the car's price; a car at 2000 would pay 1000 + 200
        // = 1200.
        assertEquals(before - (1000 + price / 10), money());
        Phone.press(Phone.RIGHT_SOFT);                                   // Back saves
        Phone.await("GameMenuScreen", 5000);

        // The same store is reused, so after destroyApp everything checked below can only come
        // from what was saved.
        MIDletBridge.getMIDletAccess().destroyApp(true);         // saves a second time
        Phone.startAtMenu(store);
        garage = openGarage();
        // The garage reopens on car 1, the car last selected.
        assertEquals(Integer.valueOf(1), Phone.field(garage, "selected"));
        assertEquals(OWNED, state("isCarUnlocked", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(colour), state("getCarType", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(level), state("getCarLevel", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(1), state("getCarTuning", Integer.valueOf(1)));
        // The shown colour is the saved level shifted into the top byte, joined with the low 24
        // bits of getCarModelOrDefault for the saved colour.
        assertEquals(Integer.valueOf(level << 24 | 0xffffff & ((Integer) state("getCarModelOrDefault",
            Integer.valueOf(colour), Integer.valueOf(0))).intValue()), Phone.field(garage, "carColor"));
    }
}
