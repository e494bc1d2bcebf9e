import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 1's lab (state 18): the hotspot at 85, 220 opens it beside panel 0, where previous page on
 * the first page does nothing and confirm lets the script slide the panel out; the one at 85, 270
 * then places type 3 in panel 2 and analyses it, slides the panels out and shows its message.
 */
public class LabTest {

    @Test(timeout = 120000)
    public void theLabShowsItsTextAndAnalysesAnItem() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        Thread.sleep(1000);
        Game.tap(85, 220);
        Game.await(18, 5000);
        Thread.sleep(500);
        assertEquals("panel 0 slid in", 160, ((int[]) Game.get("slotTargetX"))[0]);
        Game.key(52);
        assertEquals(0, Game.getInt("textStart"));
        assertEquals(18, Game.state());
        Game.key(53);
        Game.await(17, 5000);
        Game.tap(85, 270);
        Game.await(18, 5000);
        Thread.sleep(500);
        Game.tap(320, 250);
        Game.await(19, 10000);
        assertEquals("type 3 in panel 2", 3, ((int[]) Game.get("areaIds"))[2]);
        assertEquals("panel 2 sent out", 1040, ((int[]) Game.get("areaStates"))[2]);
        Game.key(53);
        Game.await(17, 5000);
    }
}
