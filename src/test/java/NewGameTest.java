import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game: its first level loads and plays (state 17), the in-game menu (11) and its screens,
 * the quit to the main menu and the resume (87), the level select (39).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Sprite player() throws Exception {
        return (Sprite) Game.get("player");
    }

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu("memory");
    }

    /** 65, 142 and the level choice's first entry load level 1 and enter play with its player. */
    @Test(timeout = 90000)
    public void gameStartsFromTheLevelChoice() throws Exception {
        Game.newGame();
        Game.await(17, 10000);
        assertEquals(1, Game.getInt("currentScreen2"));
        assertNotNull("the player", player());
    }

    /** A tap on the floor walks the player there; the right arrow pans the camera. */
    @Test(timeout = 60000)
    public void mapWalkAndCameraPan() throws Exception {
        Game.tap(420, 300);
        Thread.sleep(3000);
        assertEquals(420 << 8, player().worldX);
        assertEquals(300 << 8, player().worldY);
        GloftCSM2.canvas.pointerPressed(620, 180);
        Thread.sleep(800);
        GloftCSM2.canvas.pointerReleased(620, 180);
        Thread.sleep(1000);
        assertTrue("camera moved", Game.getInt("cameraX5") > 0);
    }

    /**
     * The left soft key opens the in-game menu: 88 resumes, 71 the options (a toggle), 72 the help,
     * 63 asks and then saves and quits to the main menu, which shows 87.
     */
    @Test(timeout = 90000)
    public void pauseMenuResumesOptionsHelpAndQuits() throws Exception {
        // the soft keys answer once the HUD, which slides away while the view moves, is back
        while (((int[]) Game.get("enemyProgress"))[0] < 100) {
            Thread.sleep(100);
        }
        Game.key(Game.LEFT_SOFT);
        Game.await(11, 5000);
        Game.tapEntry(88);
        Game.await(17, 5000);
        Game.key(Game.LEFT_SOFT);
        Game.await(11, 5000);
        Game.tapEntry(71);
        Game.await(12, 5000);
        Game.tapEntry(31);
        Game.await(13, 5000);
        Game.tapEntry(36);
        Game.await(12, 5000);
        assertTrue("effects on", Game.getBoolean("soundEnabled"));
        Game.key(Game.BACK);
        Game.await(11, 5000);
        Game.tapEntry(72);
        Game.await(35, 5000);
        Game.key(Game.BACK);
        Game.await(11, 5000);
        Game.key(56);
        Game.tapEntry(63);
        Game.await(6, 5000);
        assertEquals(90, Game.getInt("popupId"));
        Game.tap(320, 185);
        Game.await(7, 30000);
        assertEquals(87, ((int[]) Game.get("itemFlags"))[0]);
    }

    /** 87 loads the saved level again. */
    @Test(timeout = 90000)
    public void resumeEntryReloadsTheLevel() throws Exception {
        Game.tapEntry(87);
        Game.enterLevel();
        Game.await(17, 10000);
        assertEquals(1, Game.getInt("currentScreen2"));
        Game.key(Game.LEFT_SOFT);
        Game.await(11, 5000);
        Game.key(56);
        Game.tapEntry(63);
        Game.await(6, 5000);
        Game.tap(320, 185);
        Game.await(7, 30000);
    }

    /** 167: the level select's mode, world and level entries start that level. */
    @Test(timeout = 90000)
    public void selectMenuStartsALevel() throws Exception {
        Game.tapEntry(167);
        Game.await(39, 5000);
        Game.tapEntry(142);
        Thread.sleep(500);
        assertEquals(12, Game.getInt("currentScreen"));
        Game.tapEntry(168);
        Thread.sleep(500);
        assertEquals(13, Game.getInt("currentScreen"));
        Game.tapEntry(173);
        Game.enterLevel();
        Game.await(17, 10000);
        assertEquals(1, Game.getInt("currentScreen2"));
    }
}
