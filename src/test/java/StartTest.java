import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator (headless, as the README's command does in a window) and
 * follows it to the main menu: boot (1), loader (4), sound question (popup 6), title (5), menu (7).
 */
public class StartTest {

    private static int currentState() throws Exception {
        Method m = GameCore.class.getDeclaredMethod("peekCurrentId");
        m.setAccessible(true);
        return ((Integer) m.invoke(null)).intValue();
    }

    private static boolean reaches(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GloftCSM2.canvas != null && currentState() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Presses and releases key 5, the confirm key, after the screen has settled. */
    private static void confirm() throws Exception {
        Thread.sleep(1000);
        GloftCSM2.canvas.keyPressed(53);
        Thread.sleep(150);
        GloftCSM2.canvas.keyReleased(53);
    }

    @Test(timeout = 120000)
    public void startReachesTheMainMenu() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "640", "360", "--rms", "memory", "--appclassloader", "system", "GloftCSM2"});
        assertTrue("sound question", reaches(6, 60000));
        confirm();
        assertTrue("title screen", reaches(5, 20000));
        confirm();
        assertTrue("main menu", reaches(7, 20000));
    }
}
