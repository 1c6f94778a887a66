package dare.mobile;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class GarageTest {

    private static final Boolean OWNED = Boolean.FALSE, BUYABLE = Boolean.TRUE;

    /** Calls a static method of the running game's unnamed.GameState. */
    private static Object state(String method, Object... args) throws Exception {
        Class c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameState");
        for (Method m : c.getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static int money() throws Exception {
        return ((Integer) state("getMaxGold")).intValue();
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

    /**
     * Presses a key, waits until the emulator's event thread has handled it, then until the menu
     * has scrolled and its soft-key action thread has run.
     */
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
        for (int i = 0; i < 60 && menu instanceof Canvas && (Boolean.TRUE.equals(field(menu, "busy"))
            || Boolean.TRUE.equals(field(menu, "leftPressed")) || Boolean.TRUE.equals(field(menu, "rightPressed"))); i++) {
            Phone.pause(50);
        }
    }

    /** Main menu Play, then Garage (item 4 of the game menu). */
    private static Displayable openGarage() throws Exception {
        key(Phone.FIRE);
        Phone.await("GameMenuScreen", 5000);
        for (int i = 0; i < 4; i++) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        return Phone.await("GarageScreen", 5000);
    }

    @Test
    public void boughtCarKeepsItsColourAndTuningAfterARestart() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone.startAtMenu(store);
        Displayable garage = openGarage();
        int price = ((Integer) Phone.call(((Object[]) field(garage, "cars"))[1], "getCost")).intValue();

        key(Phone.FIRE);                                         // Select car
        state("setMaxGold", Integer.valueOf(price - 1));
        key(Phone.RIGHT);                                        // car 1: too dear
        key(Phone.RIGHT_SOFT);
        assertEquals(price - 1, money());
        assertEquals(BUYABLE, state("isCarUnlocked", Integer.valueOf(1)));

        state("setMaxGold", Integer.valueOf(2 * price));
        key(Phone.LEFT);
        key(Phone.RIGHT);
        key(Phone.RIGHT_SOFT);                                   // Buy
        assertEquals(price, money());
        assertEquals(OWNED, state("isCarUnlocked", Integer.valueOf(1)));
        key(Phone.LEFT_SOFT);                                    // Select

        state("setMaxGold", Integer.valueOf(5000));
        key(Phone.DOWN);                                         // Respray
        key(Phone.FIRE);
        key(Phone.RIGHT);                                        // next colour
        key(Phone.UP);                                           // lighter shade
        key(Phone.LEFT_SOFT);                                    // Ok
        int colour = ((Integer) state("getCarType", Integer.valueOf(1))).intValue();
        int level = ((Integer) state("getCarLevel", Integer.valueOf(1))).intValue();
        assertEquals(5000 - ((Integer) state("getCarCost", Integer.valueOf(colour))).intValue(), money());
        assertEquals(11, level);                                 // default level 10, one step up

        int before = money();
        key(Phone.DOWN);                                         // Tuning
        key(Phone.FIRE);
        key(Phone.RIGHT);                                        // Package 1
        key(Phone.LEFT_SOFT);                                    // Ok
        assertEquals(before - (1000 + price / 10), money());
        key(Phone.RIGHT_SOFT);                                   // Back saves
        Phone.await("GameMenuScreen", 5000);

        MIDletBridge.getMIDletAccess().destroyApp(true);         // saves a second time
        Phone.startAtMenu(store);
        garage = openGarage();
        assertEquals(Integer.valueOf(1), field(garage, "selected"));
        assertEquals(OWNED, state("isCarUnlocked", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(colour), state("getCarType", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(level), state("getCarLevel", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(1), state("getCarTuning", Integer.valueOf(1)));
        assertEquals(Integer.valueOf(level << 24 | 0xffffff & ((Integer) state("getCarModelOrDefault",
            Integer.valueOf(colour), Integer.valueOf(0))).intValue()), field(garage, "carColor"));
    }
}
