import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as org.microemu.app.Headless does,
 * presses keys through the emulator's display and reads the game's statics back.
 */
public class Phone {

    /**
     * The MIDlet of the last start; the game's classes are looked up in its class loader.
     */
    static MIDlet midlet;

    public static void start(String jad) throws Exception {
        stop();
        // "--rms memory" keeps the record stores in memory rather than in files.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("app.classpath", "target/classes"),
                "GluMIDletBAL2", "--propertiesjad", jad});
        awaitMidlet();
    }

    // starts the game again in the same emulator, on the record stores the last run left (as a phone keeps them)
    public static void restart() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMidlet();
    }

    // ends the game of the last start, unless it has ended itself
    static void stop() throws Exception {
        // Only a game still running has a context to destroy; one that ended itself has none.
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        // Cleared so that awaitMidlet sees the new MIDlet, not the one just stopped.
        MIDletBridge.setCurrentMIDlet(null);
    }

    static void awaitMidlet() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Gives up after ten seconds without failing, leaving midlet null.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    static Field field(String cls, String name) throws Exception {
        // Loaded through the MIDlet's loader; a class from another loader would not carry the
        // running game's statics.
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

    // calls a static method of the game (in the MIDlet's class loader) by its name and number of arguments
    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
            // The first method with this name and number of parameters is taken, so overloads with
            // the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // a method handle: after some calls Method.invoke makes an accessor class that the MIDlet's
                // class loader cannot load (IllegalAccessError)
                try {
                    // invokeWithArguments unboxes Integer arguments for int parameters.
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    // Other Throwables are wrapped, since call declares only Exception.
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    // a temp JAD holding the given property lines and town.jad's other properties
    public static String jad(String... lines) throws Exception {
        File file = File.createTempFile("test", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for (String line : lines) {
            out.write(line + "\n");
        }
        for (String line : Files.readAllLines(Paths.get("town.jad"))) {
            boolean given = false;
            for (String l : lines) {
                // A given line replaces town.jad's line with the same key, meaning the text up to
                // and including the colon.
                given |= l.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            if (!given) {
                out.write(line + "\n");
            }
        }
        out.close();
        return file.getPath();
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Held for 120 ms and then released for 120 ms, so the game sees both the press and the
        // release.
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    // the screen as the game last drew it: RGB pixels row by row
    public static int[] screen() throws Exception {
        org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }
}
