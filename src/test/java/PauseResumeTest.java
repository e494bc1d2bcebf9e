import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The canvas hidden (MicroEmulator's hideNotify, as for an incoming call): the game loop waits;
 * shown again (showNotify) it resumes, in play with the in-game menu (11), in a dialogue over it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseResumeTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        while (((int[]) Game.get("enemyProgress"))[0] < 100) {
            Thread.sleep(100);
        }
    }

    /** Hides the canvas and checks that the loop stops while it is hidden. */
    static void pause() throws Exception {
        GloftCSM2.canvas.hideNotify();
        Thread.sleep(1500);
        assertTrue("suspended", Game.getBoolean("isSuspended"));
        int frames = Game.getInt("stateFrameCount");
        Thread.sleep(500);
        assertEquals("no frames while hidden", frames, Game.getInt("stateFrameCount"));
    }

    static void resume() throws Exception {
        GloftCSM2.canvas.showNotify();
        for (long end = System.currentTimeMillis() + 5000; Game.getBoolean("isSuspended") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertFalse("resumed", Game.getBoolean("isSuspended"));
    }

    @Test(timeout = 60000)
    public void aPlayResumesIntoTheInGameMenu() throws Exception {
        // also after the menu was left by 88
        for (int i = 0; i < 2; i++) {
            pause();
            resume();
            Game.await(11, 5000);
            Thread.sleep(1500);
            Game.tapEntry(88);
            Game.await(17, 5000);
        }
    }

    @Test(timeout = 60000)
    public void bDialogueResumesWhereItWas() throws Exception {
        Thread.sleep(1000);
        Game.tap(520, 270);
        Game.await(24, 10000);
        Object node = Game.get("currentNpc");
        pause();
        resume();
        Thread.sleep(1000);
        assertTrue("24 under whatever shows", Game.state() == 24 || Game.state() == 11);
        if (Game.state() == 11) {
            Thread.sleep(1500);
            Game.tapEntry(88);
            Game.await(24, 5000);
        }
        assertEquals(node, Game.get("currentNpc"));
    }
}
