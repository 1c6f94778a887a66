/*
 * Career tests that drive the game on an emulated phone through Phone: key presses, waits for a
 * screen by its class name, and calls and field reads by name on game objects and on GameState.
 * Winning the first race must pay its prize, unlock the locked race and still hold after a reset
 * followed by a load from the store. Starting a new career must reset money and races only once Ok
 * is pressed, never on Cancel.
 */
package dare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class CareerTest {

    /**
     * START_MONEY is what a fresh or reset career holds; a first-place finish in race 1 must add
     * exactly RACE_1_PRIZE to it.
     */
    private static final int START_MONEY = 2500, RACE_1_PRIZE = 500;

    private static Object state(String method, Object... args) throws Exception {
        return Phone.call("unnamed.GameState", method, args);
    }

    /**
     * Polls the named field of target until it equals value, giving up after 10000 ms; the label
     * names the wait, and value must be non-null because equals is called on it.
     */
    private static void until(final Object target, final String field, final Object value) throws Exception {
        Phone.waitFor(field + " " + value, 10000, () -> value.equals(Phone.field(target, field)));
    }

    private static int money() throws Exception {
        return ((Integer) state("getMoney")).intValue();
    }

    /** The race list as shown, top first: each race's name, marked when it is locked. */
    private static String races(Displayable list) throws Exception {
        // An entry counts as locked only when its locked field is exactly Boolean.TRUE, so a fresh
        // career reads "Viktor locked, Lena, Max".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < ((Integer) Phone.call(list, "getItemCount")).intValue(); i++) {
            Object entry = Phone.call(list, "getItem", Integer.valueOf(i));
            s.append(i > 0 ? ", " : "").append(Phone.field(Phone.field(entry, "raceInfo"), "name"))
                .append(Boolean.TRUE.equals(Phone.field(entry, "locked")) ? " locked" : "");
        }
        return s.toString();
    }

    /** Main menu Play, then an item of the game menu (0 Continue, 1 New career). */
    private static void gameMenu(int item) throws Exception {
        // FIRE on the main menu opens Play, since a fresh start has its first item selected.
        Phone.press(Phone.FIRE);
        Phone.await("GameMenuScreen", 5000);
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void winningTheFirstRacePaysItsPrizeAndOpensTheNextRaceForGood() throws Exception {
        // A new in-memory record store per test, so no career saved by another test can leak in.
        Phone.startAtMenu(new MemoryRecordStoreManager());
        gameMenu(0);
        Displayable list = Phone.await("RaceSelectScreen", 10000);
        assertEquals("Viktor locked, Lena, Max", races(list));
        // UP lands on Viktor, the locked race; the list staying current proves Start was refused.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);                                    // a locked race does not start
        assertEquals(list, Phone.current());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);                                    // Start on Max, race 1
        Displayable garage = Phone.await("RaceLoadScreen", 10000);
        assertEquals(Integer.valueOf(4), Phone.field(garage, "mode"));
        Phone.press(Phone.LEFT_SOFT);                                    // Continue with the own car
        Phone.await("MenuCanvas", 20000);                        // controls help before the first race
        Phone.press(Phone.LEFT_SOFT);
        Displayable race = Phone.await("RaceCanvas", 10000);
        // Start is pressed only once canStart is true, and paused turning false shows the race has
        // begun.
        until(race, "canStart", Boolean.TRUE);
        Phone.press(Phone.RIGHT_SOFT);                                   // Start
        until(race, "paused", Boolean.FALSE);
        // Calling onCarFinished with the human's index makes the player finish first without
        // driving the track.
        Phone.call(Phone.call(race, "getRaceManager"), "onCarFinished", Phone.field(race, "humanIndex"));   // the player finishes first
        Phone.press(Phone.LEFT_SOFT);                                    // Quit
        Displayable message = Phone.await("MenuCanvas", 10000);               // the race's win message
        assertNotNull(Phone.field(race, "winMessage"));
        // The message box must open with the race's win message as its first paragraph.
        assertEquals(Phone.field(race, "winMessage"), String.valueOf(Phone.field(((Object[]) Phone.field(message, "paragraphs"))[0], "text")));
        Phone.press(Phone.LEFT_SOFT);
        list = Phone.await("RaceSelectScreen", 10000);
        // Viktor has lost its lock, and the money holds the prize: 2500 + 500 = 3000.
        assertEquals("Viktor, Lena, Max", races(list));
        assertEquals(START_MONEY + RACE_1_PRIZE, money());

        // After resetGame wipes the state in memory, loadGame can only restore the unlock and the
        // 3000 from what the win wrote to the store.
        state("resetGame");                                      // forget it, then read back what the win saved
        state("loadGame");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("GameMenuScreen", 5000);
        Phone.press(Phone.FIRE);
        assertEquals("Viktor, Lena, Max", races(Phone.await("RaceSelectScreen", 10000)));
        assertEquals(START_MONEY + RACE_1_PRIZE, money());
    }

    @Test
    public void newCareerResetsMoneyAndRacesOnlyAfterOk() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        // Money and an achievement are set first so that a reset has something to undo.
        state("setMoney", Integer.valueOf(9999));
        state("setAchievement", Integer.valueOf(2));
        gameMenu(1);
        Phone.await("MenuCanvas", 5000);
        Phone.press(Phone.RIGHT_SOFT);                                   // Cancel keeps the career
        Phone.await("GameMenuScreen", 5000);
        assertEquals(9999, money());
        assertEquals(Boolean.TRUE, state("isAchievementSet", Integer.valueOf(2)));

        // The game menu comes back with New career still selected, so FIRE asks again.
        Phone.press(Phone.FIRE);
        Phone.await("MenuCanvas", 5000);
        Phone.press(Phone.LEFT_SOFT);                                    // Ok
        // Ok locks Viktor again and puts the money back to START_MONEY.
        assertEquals("Viktor locked, Lena, Max", races(Phone.await("RaceSelectScreen", 10000)));
        assertEquals(START_MONEY, money());
    }
}
