package dare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class CareerTest {

    private static final int START_MONEY = 2500, RACE_1_PRIZE = 500;

    /** Calls a static or instance method (class name or object) of the running game with arguments. */
    private static Object call(Object target, String method, Object... args) throws Exception {
        Class c = target instanceof String
            ? MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Object state(String method, Object... args) throws Exception {
        return call("unnamed.GameState", method, args);
    }

    private static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Presses a key and waits until it is handled and a menu's scrolling and soft-key threads are done. */
    private static void key(int key) throws Exception {
        Phone.press(key);
        final CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        handled.await(5, TimeUnit.SECONDS);
        Phone.pause(100);
        Object menu = Phone.current();
        boolean isMenu = false;
        for (Class c = menu.getClass(); c != null; c = c.getSuperclass()) {
            isMenu |= c.getName().equals("unnamed.MenuCanvas");
        }
        for (int i = 0; i < 60 && isMenu && (Boolean.TRUE.equals(field(menu, "busy"))
            || Boolean.TRUE.equals(field(menu, "leftPressed")) || Boolean.TRUE.equals(field(menu, "rightPressed"))); i++) {
            Phone.pause(50);
        }
    }

    private static void until(Object target, String field, Object value) throws Exception {
        for (int i = 0; i < 200 && !value.equals(field(target, field)); i++) {
            Phone.pause(50);
        }
        assertEquals(field, value, field(target, field));
    }

    private static int money() throws Exception {
        return ((Integer) state("getMaxGold")).intValue();
    }

    /** The race list as shown, top first: each race's name, marked when it is locked. */
    private static String races(Displayable list) throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < ((Integer) call(list, "getItemCount")).intValue(); i++) {
            Object entry = call(list, "getItem", Integer.valueOf(i));
            s.append(i > 0 ? ", " : "").append(field(field(entry, "raceInfo"), "name"))
                .append(Boolean.TRUE.equals(field(entry, "showOpponents")) ? " locked" : "");
        }
        return s.toString();
    }

    /** Main menu Play, then an item of the game menu (0 Continue, 1 New career). */
    private static void gameMenu(int item) throws Exception {
        key(Phone.FIRE);
        Phone.await("GameMenuScreen", 5000);
        for (int i = 0; i < item; i++) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
    }

    @Test
    public void winningTheFirstRacePaysItsPrizeAndOpensTheNextRaceForGood() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        gameMenu(0);
        Displayable list = Phone.await("RaceSelectScreen", 10000);
        assertEquals("Viktor locked, Lena, Max", races(list));
        key(Phone.UP);
        key(Phone.LEFT_SOFT);                                    // a locked race does not start
        assertEquals(list, Phone.current());

        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.LEFT_SOFT);                                    // Start on Max, race 1
        Displayable garage = Phone.await("RaceLoadScreen", 10000);
        assertEquals(Integer.valueOf(4), field(garage, "mode"));
        key(Phone.LEFT_SOFT);                                    // Continue with the own car
        Phone.await("MenuCanvas", 20000);                        // controls help before the first race
        key(Phone.LEFT_SOFT);
        Displayable race = Phone.await("RaceCanvas", 10000);
        until(race, "canStart", Boolean.TRUE);
        key(Phone.RIGHT_SOFT);                                   // Start
        until(race, "paused", Boolean.FALSE);
        call(call(race, "getRaceManager"), "onCarFinished", field(race, "humanIndex"));   // the player finishes first
        key(Phone.LEFT_SOFT);                                    // Quit
        Displayable message = Phone.await("MenuCanvas", 10000);               // the race's win message
        assertNotNull(field(race, "winMessage"));
        assertEquals(field(race, "winMessage"), String.valueOf(field(((Object[]) field(message, "paragraphs"))[0], "text")));
        key(Phone.LEFT_SOFT);
        list = Phone.await("RaceSelectScreen", 10000);
        assertEquals("Viktor, Lena, Max", races(list));
        assertEquals(START_MONEY + RACE_1_PRIZE, money());

        state("resetGame");                                      // forget it, then read back what the win saved
        state("loadGame");
        key(Phone.RIGHT_SOFT);
        Phone.await("GameMenuScreen", 5000);
        key(Phone.FIRE);
        assertEquals("Viktor, Lena, Max", races(Phone.await("RaceSelectScreen", 10000)));
        assertEquals(START_MONEY + RACE_1_PRIZE, money());
    }

    @Test
    public void newCareerResetsMoneyAndRacesOnlyAfterOk() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        state("setMaxGold", Integer.valueOf(9999));
        state("setAchievement", Integer.valueOf(2));
        gameMenu(1);
        Phone.await("MenuCanvas", 5000);
        key(Phone.RIGHT_SOFT);                                   // Cancel keeps the career
        Phone.await("GameMenuScreen", 5000);
        assertEquals(9999, money());
        assertEquals(Boolean.TRUE, state("isAchievementSet", Integer.valueOf(2)));

        key(Phone.FIRE);
        Phone.await("MenuCanvas", 5000);
        key(Phone.LEFT_SOFT);                                    // Ok
        assertEquals("Viktor locked, Lena, Max", races(Phone.await("RaceSelectScreen", 10000)));
        assertEquals(START_MONEY, money());
    }
}
