import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map (state 21), opened from level 1's case file (29, its first option, popup 92) after the
 * camera was panned by holding the screen's edge: the cursor starts on the map's own place, a tap
 * on no location leaves the map as it is, a tap on a location plays it (level 2, state 22), that
 * level's way back returns to the map with the cursor on the location it came from, and the arrow
 * keys move it between the locations.
 */
public class MapTest {

    static int focus() throws Exception {
        return Game.getInt("bonusC");
    }

    static void awaitMap() throws Exception {
        Game.enterLevel();
        Game.await(21, 10000);
        // the entry script opens the three locations (81) and marks level 2 (82) last
        while (Game.getInt("buttonState") != 2) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
    }

    /** From play: the case file (29), its first option, popup 92's yes, and the map's load. */
    static void openMap() throws Exception {
        Game.key(Game.BACK);
        Game.await(29, 5000);
        Thread.sleep(1000);
        Game.key(53);
        Game.await(6, 5000);
        assertEquals(92, Game.getInt("popupId"));
        Game.tap(320, 175);
        awaitMap();
    }

    @Test(timeout = 180000)
    public void mapLeadsToItsLocations() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        Thread.sleep(1000);
        GloftCSM2.canvas.pointerPressed(632, 180);
        Thread.sleep(2500);
        GloftCSM2.canvas.pointerReleased(632, 180);
        Thread.sleep(1500);
        assertTrue("panned", Game.getInt("cameraX5") > 0);
        openMap();
        short[][] rows = (short[][]) Game.get("unitStats");
        assertEquals("location 3 open", 1, rows[3][6]);
        assertEquals("the map's own place", 0, focus());
        Game.tap(560, 100);
        Thread.sleep(1500);
        assertEquals("a tap on no location", 21, Game.state());
        Game.tap(320, 180);
        Game.enterLevel();
        Game.await(22, 10000);
        assertEquals(2, Game.getInt("currentScreen2"));
        assertNotNull("its scroll arrows", Game.get("arrowLeft"));
        Thread.sleep(1000);
        Game.tap(320, 120);
        awaitMap();
        assertEquals("back on location 2", 2, focus());
        Game.key(Game.RIGHT);
        assertEquals(3, focus());
        assertEquals(3, Game.getInt("focusIndex2"));
    }
}
