import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the MIDlet in MicroEmulator (headless, in this JVM) and plays it as a user
 * does, by MicroEmulator's key codes and by taps on the canvas, reading the state id on top of the
 * stack and GameCore's fields. main runs one game in a fresh JVM (see run), for the jobs that span
 * a restart.
 */
final class Game {

    /** MicroEmulator's key codes: soft keys, select and the arrows. */
    static final int LEFT_SOFT = -6, BACK = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Game() {
    }

    static void start(String rms) {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "640", "360", "--rms", rms, "--appclassloader", "system", "GloftCSM2"});
    }

    /** Starts the game and answers the sound question and the title screen with key 5. */
    static void startToMenu(String rms) throws Exception {
        start(rms);
        await(6, 60000);
        Thread.sleep(1000);
        key(53);
        await(5, 20000);
        Thread.sleep(500);
        key(53);
        await(7, 20000);
    }

    /**
     * From the main menu: 65 (mode list), 142 (level choice), its first entry (50);
     * when the loader is done, key 5 enters play.
     */
    static void newGame() throws Exception {
        tapEntry(65);
        await(34, 5000);
        tapEntry(142);
        await(36, 5000);
        tapEntry(50);
        enterLevel();
    }

    /** Waits in the loader (state 4) until its last step ran, then enters the level with key 5. */
    static void enterLevel() throws Exception {
        await(4, 5000);
        for (long end = System.currentTimeMillis() + 30000; getInt("cursorIndex") < getInt("listCount") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        key(53);
    }

    static int state() throws Exception {
        Method m = GameCore.class.getDeclaredMethod("peekCurrentId");
        m.setAccessible(true);
        return ((Integer) m.invoke(null)).intValue();
    }

    static boolean reaches(int state, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (GloftCSM2.canvas != null && state() == state) {
                Thread.sleep(400);
                return true;
            }
        }
        return false;
    }

    static void await(int state, long millis) throws Exception {
        if (!reaches(state, millis)) {
            throw new AssertionError("state " + state + " not reached, state is " + state());
        }
    }

    static void key(int code) throws Exception {
        GloftCSM2.canvas.keyPressed(code);
        Thread.sleep(150);
        GloftCSM2.canvas.keyReleased(code);
        Thread.sleep(350);
    }

    static void tap(int x, int y) throws Exception {
        GloftCSM2.canvas.pointerPressed(x, y);
        Thread.sleep(150);
        GloftCSM2.canvas.pointerReleased(x, y);
        Thread.sleep(350);
    }

    /** Taps the centre of the list row (touch category 1) that shows the entry with text id. */
    static void tapEntry(int id) throws Exception {
        int[] flags = (int[]) get("itemFlags");
        int row = -1;
        for (int i = 0; i < getInt("entryCount"); i++) {
            if ((flags[i] & 0xfffffff) == id) {
                row = i - getInt("cursorX4");
            }
        }
        tapArea(1, 5, row);
    }

    /**
     * Taps the centre of the touch area (MoveQueue's entries) of the given category whose id at
     * field (5 its slot, 6 its item) is value.
     */
    static void tapArea(int category, int field, int value) throws Exception {
        Field f = MoveQueue.class.getDeclaredField("entries");
        f.setAccessible(true);
        int[] e = (int[]) f.get(get("renderer"));
        for (int i = 0; i < e.length; i += 11) {
            if (e[i + 4] == category && e[i + field] == value && e[i + 2] > 0) {
                tap(e[i] + e[i + 2] / 2, e[i + 1] + e[i + 3] / 2);
                return;
            }
        }
        throw new AssertionError("no touch area " + category + " with " + value);
    }

    /** A static field of GameCore. */
    static Object get(String name) throws Exception {
        Field f = GameCore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBoolean(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /**
     * Runs one game in a new JVM whose record stores lie in home (--rms file), with the commands
     * of main, and returns what it printed.
     */
    static List<String> run(File home, String... commands) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Duser.home=" + home.getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("Game");
        for (String c : commands) {
            cmd.add(c);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) {
            out.add(line);
        }
        p.waitFor();
        return out;
    }

    /**
     * Starts the game to its main menu with file record stores, then runs each argument: "tap X Y",
     * "entry ID" (tapEntry), "key CODE", "await STATE", "tapwhile STATE X Y" (taps while
     * STATE shows), "enter" (enterLevel), "sleep MS", "player" (its position), "print
     * FIELD" (prints FIELD=value); then exits.
     */
    public static void main(String[] args) throws Exception {
        try {
            play(args);
        } finally {
            System.out.println("state=" + state());
            System.exit(0);
        }
    }

    static void play(String[] args) throws Exception {
        startToMenu("file");
        for (String a : args) {
            String[] w = a.split(" ");
            if (w[0].equals("tap")) {
                tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("entry")) {
                tapEntry(Integer.parseInt(w[1]));
            } else if (w[0].equals("key")) {
                key(Integer.parseInt(w[1]));
            } else if (w[0].equals("await")) {
                await(Integer.parseInt(w[1]), 20000);
            } else if (w[0].equals("tapwhile")) {
                for (long end = System.currentTimeMillis() + 20000; state() == Integer.parseInt(w[1]) && System.currentTimeMillis() < end; ) {
                    tap(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    Thread.sleep(500);
                }
            } else if (w[0].equals("player")) {
                Sprite player = (Sprite) get("player");
                System.out.println("player=" + player.worldX + "," + player.worldY);
            } else if (w[0].equals("enter")) {
                enterLevel();
            } else if (w[0].equals("sleep")) {
                Thread.sleep(Integer.parseInt(w[1]));
            } else if (w[0].equals("print")) {
                Object v = get(w[1]);
                System.out.println(w[1] + "=" + (v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : v));
            }
        }
    }
}
