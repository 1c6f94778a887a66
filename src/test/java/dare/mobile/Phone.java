package dare.mobile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /** Starts the MIDlet with the given record store; the same store may serve several starts. */
    static Phone start(RecordStoreManager store) {
        Phone phone = new Phone();
        Common emulator = new Common(phone);
        List args = new ArrayList();
        args.add("dare.mobile.Midlet");
        emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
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

    /** Presses and releases a key, then lets the game's threads act on it. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        pause(300);
    }

    /** Waits until a screen of the named class (simple name) is shown and returns it. */
    static Displayable await(String className, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
            if (d != null && d.getClass().getName().endsWith("." + className)) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no " + className + " within " + millis + " ms; showing "
            + (MIDletBridge.getMIDletAccess() == null ? null : current()));
    }

    /** Starts the game and passes the first-run options, if they come, up to the main menu. */
    static Displayable startAtMenu(RecordStoreManager store) {
        start(store);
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

    /** Calls a static no-argument method of one of the running game's classes. */
    static Object callStatic(String className, String method) {
        try {
            Class c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
            return c.getMethod(method, new Class[0]).invoke(null, new Object[0]);
        } catch (Exception e) {
            throw new AssertionError(className + "." + method + ": " + e);
        }
    }

    /** Calls a no-argument method of the game's object, whatever its class loader. */
    static Object call(Object target, String method) {
        try {
            Class c = target.getClass();
            while (true) {
                try {
                    java.lang.reflect.Method m = c.getDeclaredMethod(method, new Class[0]);
                    m.setAccessible(true);
                    return m.invoke(target, new Object[0]);
                } catch (NoSuchMethodException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(method + ": " + e);
        }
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
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
