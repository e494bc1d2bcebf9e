import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's row of scene objects: a tap on object t starts scene type t (command 31, state 28;
 * types 0-5 load their assets in state 4 first, key 5 enters). Each scene is played by keys to its
 * result and returns to play (17), where the bars its action closed open again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
    }

    /** Taps scene object t and waits for state 28 (through the loader for types 0-5). */
    static void start(int type) throws Exception {
        Thread.sleep(1000);
        Game.tap(180 + 45 * type, 100);
        if (type < 6) {
            Game.enterLevel();
        }
        Game.await(28, 10000);
        Thread.sleep(1500);
    }

    /** Holds a key for the given time. */
    static void hold(int code, int millis) throws Exception {
        GloftCSM2.canvas.keyPressed(code);
        Thread.sleep(millis);
        GloftCSM2.canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /** Back in play, the level's timeline opens the cinematic bars (slot 1 goes idle). */
    static void playIsSeen() throws Exception {
        Game.await(17, 5000);
        Thread.sleep(1000);
        assertEquals("no bars", -1, ((int[]) Game.get("enemyCount"))[1]);
    }

    /** The back key asks (1374) whether to leave; its first answer closes the scene. */
    static void leave() throws Exception {
        Game.key(Game.BACK);
        Thread.sleep(1000);
        assertEquals(102, Game.getInt("dialogType"));
        Game.key(Game.UP);
        Game.key(53);
        playIsSeen();
    }

    /** The chapter's score column 1, where a won scene adds its score. */
    static int score() throws Exception {
        return ((int[][]) Game.get("levelTargets"))[Game.getInt("animTick2")][1];
    }

    /** A win adds 100 with more than two thirds of the budget left, and the share of the rest below. */
    static void assertScore(int before, int left) throws Exception {
        int span = Game.getInt("totalTime") * 2 / 3;
        assertEquals(left > span ? 100 : left * 100 / span, score() - before);
    }

    /**
     * Fire (key 5) wins the scene: after the given time its dialog shows and its score follows the
     * time left; key 5 closes the dialog and play goes on.
     */
    static void wonAfterFire(int millis, String timeLeft) throws Exception {
        int before = score();
        Game.key(53);
        Thread.sleep(millis);
        assertEquals("won", 1, Game.getInt("sceneResult"));
        assertEquals(102, Game.getInt("dialogType"));
        assertTrue(score() - before < 100);
        assertScore(before, Game.getInt(timeLeft));
        Game.key(53);
        playIsSeen();
    }

    /** Results (32) after a won scene of types 6-8: its prompts answer a tap, then play goes on. */
    static void results() throws Exception {
        Game.await(32, 10000);
        for (int i = 0; i < 20 && Game.state() == 32; i++) {
            Game.tap(320, 180);
            Thread.sleep(1000);
        }
        playIsSeen();
    }

    @Test(timeout = 120000)
    public void aScenesWithoutAGameLeaveByBack() throws Exception {
        for (int type : new int[] {0, 3, 5}) {
            start(type);
            assertEquals(type, Game.getInt("miniGame"));
            leave();
        }
    }

    @Test(timeout = 90000)
    public void bAimIsCentredAndHit() throws Exception {
        start(1);
        // aiming starts once less than two thirds of the 30 s remain, so the score is below 100
        while (Game.getInt("aimPhase") != 4 || Game.getInt("aimTimer") > 17000) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 60 && Game.getInt("aimFlag") != 100; i++) {
            int x = Game.getInt("aimOffsetX"), y = Game.getInt("aimOffsetY");
            if (Math.abs(x) > 1000) {
                Game.key(x < 0 ? Game.LEFT : Game.RIGHT);
            }
            if (Math.abs(y) > 1000) {
                Game.key(y < 0 ? Game.UP : Game.DOWN);
            }
            Thread.sleep(200);
        }
        wonAfterFire(2500, "aimTimer");
    }

    @Test(timeout = 120000)
    public void cColourRowsEndInAResult() throws Exception {
        start(2);
        int before = score();
        // the token jumps into the rows until the target count is cleared or the time runs out
        while (Game.getInt("dialogType") != 102) {
            Game.key(53);
            Thread.sleep(300);
        }
        int cleared = Game.getInt("clearedCount");
        assertEquals(cleared >= Game.getInt("clearTarget") ? 1 : 0, Game.getInt("sceneResult"));
        if (Game.getInt("sceneResult") == 1) {
            assertScore(before, Game.getInt("baseSpeed") - Game.getInt("playerSpeed"));
        }
        Game.key(53);
        Thread.sleep(1000);
        if (Game.state() == 28) {
            leave();
        }
        playIsSeen();
    }

    @Test(timeout = 120000)
    public void dBrushStrokesCleanThePrint() throws Exception {
        start(6);
        assertEquals(1, Game.getInt("wipePhase"));
        // the brush sweeps the print row by row from its top left until enough of it is clean
        hold(Game.UP, 1500);
        hold(Game.LEFT, 2500);
        while (Game.getInt("wipePhase") == 1) {
            for (int pass = 0; pass < 4; pass++) {
                hold(pass % 2 == 0 ? Game.RIGHT : Game.LEFT, 900);
            }
            hold(Game.DOWN, 60);
        }
        Game.await(32, 10000);
        assertEquals("won", 1, Game.getInt("sceneResult"));
        results();
    }

    @Test(timeout = 60000)
    public void eCameraFramesAndShoots() throws Exception {
        start(7);
        assertNotNull("the subject", Game.get("photoSubject"));
        while (!Game.getBoolean("subjectInFrame")) {
            Game.key(Game.RIGHT);
        }
        assertTrue(Game.getBoolean("subjectInFocus"));
        Game.key(53);
        results();
    }

    @Test(timeout = 60000)
    public void fSearchIsWonOnTheBuilding() throws Exception {
        start(8);
        // off the building key 5 does nothing; on it (where the cursor starts) the search is won
        hold(Game.LEFT, 1500);
        Game.key(53);
        assertEquals(28, Game.state());
        hold(Game.RIGHT, 1500);
        Game.key(53);
        assertEquals("won", 1, Game.getInt("sceneResult"));
        results();
    }

    @Test(timeout = 90000)
    public void gPhotoIsCorrectedAndFramed() throws Exception {
        start(4);
        assertEquals(1, Game.getInt("screenState2"));
        // the budget (30 s) falls while the rows are wrong: a third of it goes before they are put right
        while (Game.getInt("costValue") > 18000) {
            Thread.sleep(200);
        }
        int flag = ((int[]) Game.get("powerupFlags"))[0];
        Game.key(Game.RIGHT);
        Thread.sleep(500);
        assertEquals((flag + 1) % 6, ((int[]) Game.get("powerupFlags"))[0]);
        // every row's filter goes back to 0, then key 5 scans the picture and the window opens
        for (int row = 0; row < 5; row++) {
            for (int f; (f = ((int[]) Game.get("powerupFlags"))[row]) != 0; Thread.sleep(400)) {
                Game.key(f > 3 ? Game.RIGHT : Game.LEFT);
            }
            Game.key(Game.DOWN);
        }
        Game.key(53);
        while (Game.getInt("screenState2") != 5) {
            Thread.sleep(200);
        }
        // the window moves until the target (the photo's hit box) lies inside it
        while (!Game.getBoolean("inBounds")) {
            int x = Game.getInt("pulseX"), y = Game.getInt("pulseY");
            if (x < 0 || x > 90 - Game.getInt("offsetX")) {
                hold(x < 0 ? Game.LEFT : Game.RIGHT, 100);
            }
            if (y < 0 || y > 60 - Game.getInt("offsetY")) {
                hold(y < 0 ? Game.UP : Game.DOWN, 100);
            }
        }
        wonAfterFire(4500, "costValue");
    }

    @Test(timeout = 90000)
    public void hPhotoLostOffersARetry() throws Exception {
        start(4);
        // the budget runs out while the rows are still wrong: the failure dialog offers a retry
        while (Game.getInt("dialogType") != 102) {
            Thread.sleep(500);
        }
        assertEquals("lost", 0, Game.getInt("sceneResult"));
        Game.key(53);
        Thread.sleep(1000);
        assertEquals(28, Game.state());
        assertEquals(1, Game.getInt("screenState2"));
        assertTrue("a new budget", Game.getInt("costValue") > 15000);
        leave();
    }

    @Test(timeout = 60000)
    public void iLeaveDialogTakesTheTappedButton() throws Exception {
        start(5);
        // the dialog highlights its second button (stay); a tap answers with the button tapped
        Game.key(Game.BACK);
        Thread.sleep(1000);
        Game.tapArea(18, 6, 1);
        Thread.sleep(1000);
        assertEquals("stays", 28, Game.state());
        Game.key(Game.BACK);
        Thread.sleep(1000);
        Game.tapArea(18, 6, 0);
        assertEquals("left", 2, Game.getInt("sceneResult"));
        playIsSeen();
    }

    /** The aim's effect leaves the off-screen drawing on; the level's unload must not end the game. */
    @Test(timeout = 60000)
    public void jMapOpensAfterTheAim() throws Exception {
        start(1);
        leave();
        MapTest.openMap();
    }
}
