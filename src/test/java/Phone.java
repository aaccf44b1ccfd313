import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as org.microemu.app.Headless does,
 * presses keys through the emulator's display and reads the game's statics back.
 */
public class Phone {

    static MIDlet midlet;

    public static void start(String jad) throws Exception {
        if (midlet != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("app.classpath", "target/classes"),
                "GluMIDletBAL2", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 10000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    public static int state() throws Exception {
        return ((Integer) get("GameController", "state")).intValue();
    }

    // waits until the game is in the state, or fails after ten seconds
    public static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " where " + state + " was awaited");
            }
            Thread.sleep(20);
        }
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }
}
