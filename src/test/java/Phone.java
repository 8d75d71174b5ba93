import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Tennis from the built jar in MicroEmulator's headless host, with a file
 * record store under target/home, and drives its canvas with key events.
 */
final class Phone {

    /**
     * STAR is 42, the code of '*'.
     */
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            STAR = 42;

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Deletes the record store, so that the next start is a first run. */
    static void clearStore() throws Exception {
        // The running MIDlet is stopped first, so it cannot write the store again after the files
        // are deleted.
        stopLast();
        // listFiles gives null when the directory does not exist, as on a first run; the loops
        // allow for that.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] files = suites[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
    }

    /**
     * The one running instance; start() and clearStore() stop it, so no two MIDlets ever run
     * together.
     */
    private static Phone last;

    private static void stopLast() throws Exception {
        if (last != null) {
            last.stop();
            last = null;
        }
    }

    static Phone start() throws Exception {
        stopLast();
        // Cleared so that the wait below cannot pick up the previous MIDlet.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] { "--rms", "file", "target/tennis-1.0.0.jar" });
        // Tests let the MIDlet destroy itself, and that must not take the host down with it.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        set(host, "exitOnMIDletDestroy", Boolean.FALSE);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Waits for the current displayable as well, since that becomes the canvas.
            if (m != null && m.getClass().getName().equals("Tennis")
                    && Display.getDisplay(m).getCurrent() != null) {
                return last = new Phone(m, Display.getDisplay(m).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** A first run, through Options (OK) to the title. */
    static Phone title() throws Throwable {
        clearStore();
        Phone phone = start();
        phone.waitCode(21, 20000);
        phone.key(SOFT1);
        phone.waitCode(12, 10000);
        phone.frames(3);
        return phone;
    }

    /** Ends the MIDlet as the host would. */
    void stop() throws Exception {
        // A null canvas means the MIDlet has already destroyed itself, so destroyApp is not called
        // twice.
        if (get(midlet, "canvas") != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        loopEnded();
    }

    /** Waits for the MIDlet to destroy itself: Tennis.canvas null, stop flag set, run loop ended. */
    boolean destroyed() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (get(midlet, "canvas") != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // All three must hold: the canvas is gone, stop was requested, and the thread has ended.
        return get(midlet, "canvas") == null && (Boolean) field("stopRequested") && loopEnded();
    }

    /**
     * Waits for the run loop to end after the MIDlet destroyed itself. MicroEmulator stops its
     * event dispatcher on notifyDestroyed, so the loop's last serviceRepaints would wait for ever;
     * an interrupt ends that wait, and the loop then sees its stop flag.
     */
    boolean loopEnded() throws Exception {
        Thread loop = (Thread) field("gameThread");
        // Gives the loop half a second to end by itself before it is interrupted.
        loop.join(500);
        loop.interrupt();
        loop.join(2000);
        return !loop.isAlive();
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = field(o.getClass(), name);
        f.set(o, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Walks the superclasses, since a field may be declared above the runtime class.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    Object field(String name) throws Exception {
        return get(canvas, name);
    }

    byte[] state() throws Exception {
        return (byte[]) field("state");
    }

    int[] flags() throws Exception {
        return (int[]) field("flags");
    }

    short[] positions() throws Exception {
        return (short[]) field("positions");
    }

    /** The current state code, state[9 + state[8]]. */
    int code() throws Exception {
        byte[] s = state();
        // -1 until the canvas has allocated its state.
        return s == null ? -1 : s[9 + s[8]];
    }

    /** Waits until the run loop has drawn n more frames. */
    void frames(int n) throws Exception {
        int[] f = flags();
        int target = f[0] + n;
        // 2 seconds plus 100 ms per frame; on timeout it returns without failing, and the caller's
        // checks decide.
        long end = System.currentTimeMillis() + 2000 + 100L * n;
        while (f[0] < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Waits for a state code, and for the loader, which sets its code before its last saves. */
    void waitCode(int code, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (code() != code) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("code " + code() + ", wanted " + code);
            }
            Thread.sleep(10);
        }
        // After the code appears, the loader may still be saving, so the test waits for that
        // thread.
        Thread loader = (Thread) field("loaderThread");
        if (loader != null) {
            loader.join(5000);
        }
    }

    /**
     * Presses and releases a key; the run loop sees it once. Method handles, as Method.invoke
     * after 15 calls makes an accessor class that the MIDlet's class loader cannot link.
     */
    void key(int keyCode) throws Throwable {
        press(keyCode);
        release(keyCode);
        frames(2);
    }

    /** Presses a key and keeps it down. */
    void press(int keyCode) throws Throwable {
        // keyPressed is public, so publicLookup finds it.
        MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed",
                MethodType.methodType(void.class, int.class)).invoke(canvas, keyCode);
    }

    void release(int keyCode) throws Throwable {
        MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased",
                MethodType.methodType(void.class, int.class)).invoke(canvas, keyCode);
    }

    void keys(int keyCode, int times) throws Throwable {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }
}
