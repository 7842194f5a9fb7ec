import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless device, as the README's start command
 * does. MicroEmulator loads the MIDlet through its own class loader (which also serves the resources),
 * so the game's static fields are read and set here by name on that loader's Level class. Keys go in
 * through Level.keyPressed/keyReleased with the device key codes, as on the phone.
 */
public final class GameRunner {
    /**
     * Device key codes as the emulator's canvas receives them. The numeric keys use their
     * character codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    /**
     * Loaded through the MIDlet's class loader. A Level from the test classpath would be another
     * class with its own statics.
     */
    private static Class<?> level;
    private static Object canvas;

    /**
     * Once per JVM: after the canvas is found, every later call returns at once. Synchronized so
     * two callers cannot start two emulators.
     */
    public static synchronized void start() {
        if (canvas != null) {
            return;
        }
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMidlet"});
            }
        };
        // Daemon, so the emulator thread does not keep the test JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
                // Compared by name, since GameMidlet comes from the emulator's loader. Until it
                // runs, the current MIDlet may be null or another one.
                if (midlet == null || !midlet.getClass().getName().equals("GameMidlet")) {
                    return false;
                }
                try {
                    canvas = midlet.getClass().getField("canvas").get(null);
                    level = midlet.getClass().getClassLoader().loadClass("Level");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The canvas field may still be null while the MIDlet is starting up, so polling
                // goes on.
                return canvas != null;
            }
        }, 30000);
    }

    /** Starts the game and goes the way a player does through the sound prompt and the title to the main menu. */
    public static void toMainMenu() {
        start();
        waitScreen(2, 30000);
        // Ticks pass on each screen before FIRE, so the key reaches the screen after it has run.
        ticks(10);
        press(FIRE);
        waitScreen(29, 10000);
        ticks(10);
        press(FIRE);
        waitScreen(3, 10000);
        ticks(5);
    }

    /**
     * getDeclaredField sees only one class, so superclasses are searched in turn. A subclass field
     * shadows a superclass field of the same name.
     */
    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** A static field of Level. */
    public static Object get(String name) {
        try {
            return field(level, name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object (an Entity, a Fighter, the ball). */
    public static Object get(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any numeric field type works. A long is truncated to int here, so use l() for longs.
     */
    public static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public static long l(String name) {
        return ((Number) get(name)).longValue();
    }

    public static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A static field of another class of the game (Sound, Entity, ...). */
    public static Object staticOf(String className, String name) {
        try {
            return field(level.getClassLoader().loadClass(className), name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            field(level, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of Level by name and argument count. */
    public static Object call(String name, Object... args) {
        // Takes the first method with the name and argument count. Argument types are not
        // compared.
        for (Method m : level.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static void key(String method, int code) {
        try {
            Method m = level.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            // The key methods are found on Level and invoked on the canvas, so the canvas must be
            // a Level.
            m.invoke(canvas, code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (level == null ? "" : " (screenId " + i("screenId") + ")"));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for n more passes of the game loop (frameTick restarts from 0 on some screens). */
    public static void ticks(final int n) {
        final long[] seen = {l("frameTick"), 0};
        waitFor(n + " ticks", new Condition() {
            public boolean holds() {
                long now = l("frameTick");
                // If frameTick dropped, the screen restarted it from 0, so now counts as passes
                // since 0. For example, 50 then 3 adds 3.
                seen[1] += now >= seen[0] ? now - seen[0] : now;
                seen[0] = now;
                return seen[1] >= n;
            }
        }, 10000L + n * 500L);
    }

    /** Presses and releases a key, each held for a few ticks, as a player would. */
    public static void press(int keyCode) {
        // Each press takes at least four passes: two held and two after release.
        key("keyPressed", keyCode);
        ticks(2);
        key("keyReleased", keyCode);
        ticks(2);
    }

    /** Holds a key down until release: for the keys the game reads while held (running, charging). */
    public static void hold(int keyCode) {
        key("keyPressed", keyCode);
    }

    public static void release(int keyCode) {
        key("keyReleased", keyCode);
    }

    /** Presses a key and returns at once: for the key that ends the game loop (no ticks follow). */
    public static void pressLast(int keyCode) {
        key("keyPressed", keyCode);
    }

    /** Waits until the dispatcher shows the given screen. */
    public static void waitScreen(final int id, long timeoutMs) {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return i("screenId") == id;
            }
        }, timeoutMs);
    }
}
