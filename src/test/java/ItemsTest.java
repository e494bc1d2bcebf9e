import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's items, each by a tap on its hotspot: item A is picked up (popup 19), the door asks for
 * an item from the list (20; back cancels, a tap asks again), the desk's zoom (23) holds item B, the board shows the found
 * evidence (26); then the case file (29) opens each of its screens (26, 27, 25) and back returns
 * to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
    }

    static short status(int row) throws Exception {
        return ((short[][]) Game.get("enemyData"))[row][14];
    }

    @Test(timeout = 30000)
    public void aPickUpItem() throws Exception {
        Game.tap(150, 295);
        Game.await(19, 5000);
        Game.key(53);
        Game.await(17, 5000);
        assertEquals(1, ((byte[]) Game.get("bytes6"))[0]);
        assertEquals("found", 1, status(1));
    }

    @Test(timeout = 30000)
    public void bItemListTakesTheChoice() throws Exception {
        // back from the list cancels the door's script and leaves no wait behind: the door asks again
        Game.tap(230, 200);
        Game.await(20, 5000);
        Game.key(Game.BACK);
        Game.await(17, 5000);
        Game.tap(230, 200);
        Game.await(20, 5000);
        assertEquals(1, Game.getInt("unlockedCount"));
        Game.tap(438, 180);
        Game.await(17, 5000);
        Thread.sleep(500);
        assertEquals("task 0 done", 2, ((short[][]) Game.get("collisionMap"))[0][1]);
    }

    @Test(timeout = 30000)
    public void cZoomHoldsItemB() throws Exception {
        Game.tap(440, 180);
        Game.await(23, 5000);
        assertEquals(20, Game.getInt("cameraMode"));
        // the zoom answers once its fade has ended
        Thread.sleep(2500);
        Game.tap(290, 180);
        Game.await(19, 5000);
        Game.key(53);
        Game.await(23, 5000);
        Game.key(Game.BACK);
        Game.await(17, 5000);
        assertEquals(1, ((byte[]) Game.get("bytes6"))[1]);
    }

    @Test(timeout = 30000)
    public void dItemDetailShowsTheFoundEvidence() throws Exception {
        Game.tap(110, 130);
        Game.await(26, 5000);
        assertEquals(2, Game.getInt("pageCount"));
        Game.key(53);
        Game.await(17, 5000);
        assertTrue("entry 0 unlocked", ((boolean[]) Game.get("boolList"))[0]);
    }

    @Test(timeout = 60000)
    public void eCaseFileOpensEachScreen() throws Exception {
        Thread.sleep(1000);
        Game.key(Game.BACK);
        Game.await(29, 5000);
        // each category's icon, the sub-entry that holds something (task 0 is done: the second)
        // and the screen it opens
        int[][] screens = {{318, 0, 26}, {376, 1, 27}, {434, 0, 25}};
        for (int[] s : screens) {
            Thread.sleep(1000);
            Game.tap(s[0], 320);
            Thread.sleep(1000);
            if (s[1] == 1) {
                Game.key(54);
            }
            Game.key(53);
            Game.await(s[2], 5000);
            Thread.sleep(1000);
            Game.key(Game.BACK);
            Game.await(29, 5000);
            Thread.sleep(1000);
            Game.key(Game.BACK);
        }
        Thread.sleep(1000);
        Game.key(Game.BACK);
        Game.await(17, 5000);
    }
}
