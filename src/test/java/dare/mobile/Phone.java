package dare.mobile;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game's MIDlet in MicroEmulator inside the test's JVM, as its Headless launcher does:
 * the default device, no window, the MIDlet loaded by MicroEmulator's own class loader (so the
 * game's resources are found) and a record store kept in memory. Keys and screens go through the
 * emulator's display.
 */
final class Phone implements EmulatorContext {

    /**
     * Key codes as the emulator's default device sends them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * No window: the display component draws nowhere.
     */
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /** Starts the MIDlet with the given record store; the same store may serve several starts. */
    static Phone start(RecordStoreManager store) {
        Phone phone = new Phone();
        Common emulator = new Common(phone);
        // Raw list as Common.initParams takes it; its first entry names the MIDlet class.
        List args = new ArrayList();
        args.add("dare.mobile.Midlet");
        emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the MIDlet reads its records from this store.
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        return phone;
    }

    static Phone start() {
        return start(new MemoryRecordStoreManager());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses and releases a key, waits until the emulator's event thread has handled it, then
     * until a menu has scrolled and its soft-key action thread has run.
     */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        final CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after events already queued, so the latch opens once the key has been
        // handled; a 5 second timeout is not reported.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Lets a menu start scrolling or start its soft-key action before its flags are read.
        pause(100);
        // The MIDlet access is null once the MIDlet has quit.
        Object menu = MIDletBridge.getMIDletAccess() == null ? null : current();
        boolean isMenu = false;
        // Walks superclasses, since game screens may extend MenuCanvas.
        for (Class c = menu == null ? null : menu.getClass(); c != null; c = c.getSuperclass()) {
            isMenu |= c.getName().equals("unnamed.MenuCanvas");
        }
        // Waits at most 60 × 50 ms = 3 seconds while the menu is busy or a soft key still shows
        // pressed.
        for (int i = 0; i < 60 && isMenu && (Boolean.TRUE.equals(field(menu, "busy"))
            || Boolean.TRUE.equals(field(menu, "leftPressed")) || Boolean.TRUE.equals(field(menu, "rightPressed"))); i++) {
            pause(50);
        }
    }

    /** Waits until a screen of the named class (simple name) is shown and returns it. */
    static Displayable await(String className, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
            // The leading dot keeps "MainMenu" from matching a class whose name merely ends in it.
            if (d != null && d.getClass().getName().endsWith("." + className)) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no " + className + " within " + millis + " ms; showing "
            + (MIDletBridge.getMIDletAccess() == null ? null : current()));
    }

    /** Waits until the condition holds; polls should read fields (see call). */
    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one already true returns even with 0
        // ms.
        for (long end = System.currentTimeMillis() + millis; !condition.call().booleanValue(); pause(50)) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("no " + what + " within " + millis + " ms");
            }
        }
    }

    /** Starts the game and passes the first-run options, if they come, up to the main menu. */
    static Displayable startAtMenu(RecordStoreManager store) {
        start(store);
        // A fresh store shows the options first; LEFT_SOFT accepts them, then half a second lets
        // the screen change.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
            if (d != null && d.getClass().getName().endsWith(".OptionsScreen")) {
                press(LEFT_SOFT);
                pause(500);
            } else if (d != null && d.getClass().getName().endsWith(".MainMenu")) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no main menu");
    }

    /** A class of the running game, loaded by the emulator's class loader. */
    static Class gameClass(String name) throws ClassNotFoundException {
        // The game's classes must come from the MIDlet's loader; the test's loader would give
        // distinct classes.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /**
     * Calls a method of the running game by name and argument count: of an object, or a static one
     * of a class (given as a Class or by name). Called repeatedly, reflection makes the JVM
     * generate accessors the MIDlet's class loader cannot load, so polls read fields instead.
     */
    static Object call(Object target, String method, Object... args) throws Exception {
        // A String target is a class name, so it means a static call.
        boolean isStatic = target instanceof Class || target instanceof String;
        Class c = target instanceof String ? gameClass((String) target) : isStatic ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with that name and argument count wins, the object's own class
                // before its superclasses; argument types are not compared.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Creates an object of one of the running game's classes, the constructor picked by argument count. */
    static Object make(String className, Object... args) throws Exception {
        for (Constructor c : gameClass(className).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** Reads a field of the game's object, declared in its class or a superclass. */
    static Object field(Object target, String name) {
        try {
            return declared(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        declared(target, name).set(target, value);
    }

    private static Field declared(Object target, String name) {
        // The nearest declaration wins, so a subclass field hides one of the same name further up.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Through the MIDlet's class, so resources come from the emulator's class loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // Platform requests are never handled.
        return false;
    }
}
