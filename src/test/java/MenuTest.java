import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens, each from the main menu (state 7) and back to it, by taps on their rows and
 * by MicroEmulator's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startToMenu("memory");
    }

    /** Options (8) -> 74: the credits scroll, a press holds them, back returns to the options. */
    @Test(timeout = 60000)
    public void aboutScrollsPausesAndReturns() throws Exception {
        Game.tapEntry(71);
        Game.await(8, 5000);
        Game.tapEntry(74);
        Game.await(30, 5000);
        int y = Game.getInt("scrollY");
        Thread.sleep(300);
        assertTrue("scrolls", Game.getInt("scrollY") != y);
        GloftCSM2.canvas.pointerPressed(320, 150);
        Thread.sleep(200);
        y = Game.getInt("scrollY");
        Thread.sleep(300);
        assertEquals("a press pauses", y, Game.getInt("scrollY"));
        GloftCSM2.canvas.pointerReleased(320, 150);
        Game.key(Game.BACK);
        Game.await(8, 5000);
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** 77: the best scores switch row and value by keys; back returns to the main menu. */
    @Test(timeout = 60000)
    public void bestScoresSwitchAndReturn() throws Exception {
        Game.tapEntry(77);
        Game.await(37, 5000);
        Game.key(Game.DOWN);
        assertEquals(1, Game.getInt("columnSelect"));
        Game.key(Game.RIGHT);
        assertEquals(1, Game.getInt("valueSelect"));
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** 72: each help entry opens its pages, which page both ways; back returns. */
    @Test(timeout = 60000)
    public void helpPagesOpenAndPage() throws Exception {
        Game.tapEntry(72);
        Game.await(35, 5000);
        for (int i = 0; i < 3; i++) {
            Game.tapEntry(196 + i);
            Thread.sleep(300);
            assertEquals("entry " + i, i, Game.getInt("selectedOption"));
            Game.key(Game.RIGHT);
            assertEquals(1, Game.getInt("scrollIndex"));
            Game.key(Game.LEFT);
            Game.key(Game.LEFT);
            assertTrue("pages wrap", Game.getInt("scrollIndex") > 1);
            Game.key(Game.BACK);
            assertEquals(-1, Game.getInt("selectedOption"));
        }
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** 167 opens the level select (39), 71 the options (8); back returns from each. */
    @Test(timeout = 60000)
    public void mainMenuEntriesOpenTheirScreens() throws Exception {
        Game.tapEntry(167);
        Game.await(39, 5000);
        Game.key(Game.BACK);
        Game.await(7, 5000);
        Game.tapEntry(71);
        Game.await(8, 5000);
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** 65: the mode list; 143 plays its locked animation, 142 opens the level choice (36). */
    @Test(timeout = 60000)
    public void modeListLocksBonusAndOpensLevelChoice() throws Exception {
        Game.tapEntry(65);
        Game.await(34, 5000);
        GloftCSM2.canvas.pointerPressed(526, 217);
        Thread.sleep(150);
        GloftCSM2.canvas.pointerReleased(526, 217);
        boolean locked = false;
        for (int i = 0; i < 100 && !locked; i++, Thread.sleep(20)) {
            locked = ((AdpcmPlayer) Game.get("cursorSprite2")).animId == 34;
        }
        assertTrue("locked animation", locked);
        Thread.sleep(500);
        Game.tapEntry(142);
        Game.await(36, 5000);
        Game.key(Game.BACK);
        Game.await(34, 5000);
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /**
     * 71: the options by keys (select on the first entry, 32, music) and by taps (31 effects, 80
     * vibration); each page turns its setting on.
     */
    @Test(timeout = 60000)
    public void optionsTurnSettingsOn() throws Exception {
        Game.tapEntry(71);
        Game.await(8, 5000);
        Game.key(Game.SELECT);
        Game.await(10, 5000);
        assertEquals(2, Game.getInt("optionPage"));
        Game.tapEntry(36);
        Game.await(8, 5000);
        assertTrue("music", Game.getBoolean("musicEnabled"));
        Game.tapEntry(31);
        Game.await(10, 5000);
        Game.tapEntry(36);
        Game.await(8, 5000);
        assertTrue("effects", Game.getBoolean("soundEnabled"));
        Game.tapEntry(80);
        Game.await(10, 5000);
        Game.tapEntry(36);
        Game.await(8, 5000);
        assertTrue("vibration", Game.getBoolean("vibrationEnabled"));
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** 66 opens the promotion portal's stand-in (state 40), an empty page that back leaves. */
    @Test(timeout = 60000)
    public void promoPortalOpensAndBackReturns() throws Exception {
        Game.tapEntry(66);
        Game.await(40, 5000);
        Game.tap(320, 180);
        assertEquals(40, Game.state());
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }

    /** Back opens popup 41: its no returns to the menu, its yes ends the game loop. */
    @Test(timeout = 60000)
    public void quitPopupNoReturnsYesEnds() throws Exception {
        Game.key(Game.BACK);
        Game.await(6, 5000);
        assertEquals(41, Game.getInt("popupId"));
        Game.tap(536, 241);
        Game.await(7, 5000);
        Game.key(Game.BACK);
        Game.await(6, 5000);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        Thread.sleep(500);
        assertEquals("the loop ends", -1, Game.getInt("lastKey4"));
    }
}
