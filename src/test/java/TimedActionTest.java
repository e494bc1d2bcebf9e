import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Level 1's range (the hotspot at 460, 250) runs the timed action (31): a round lost when its time
 * runs out goes to the chapter end (33), whose retry starts the round again (and leaves the in-game
 * menu free to open back in play); a round won shows the results (32), whose score the best scores
 * (37) keep, also after a restart, then the chapter end.
 */
public class TimedActionTest {

    /** The commands that play a new game's range and win its round, up to the chapter end's popup. */
    static List<String> winTheRound() {
        List<String> c = new ArrayList<String>(Arrays.asList("entry 65", "await 34", "entry 142", "await 36", "entry 50", "enter",
                "await 17", "sleep 1000", "tap 460 250", "await 31", "key -2"));
        // the target shows after a second or two; each shot at it before then misses
        for (int i = 0; i < 8; i++) {
            c.add("sleep 700");
            c.add("key 53");
        }
        c.add("await 32");
        // the results' prompts answer a tap; the chapter end then asks (popup 91)
        c.add("tapwhile 32 320 180");
        c.add("await 6");
        return c;
    }

    @Test(timeout = 180000)
    public void lostRoundEndsTheChapterAndIsRetried() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        Thread.sleep(1000);
        Game.tap(460, 250);
        Game.await(31, 5000);
        assertEquals(20000, Game.getInt("timeLimit"));
        // no shot: the 20 s run out
        Game.await(33, 30000);
        assertTrue("lost", !Game.getBoolean("objectsForced"));
        Game.await(6, 10000);
        assertEquals(91, Game.getInt("popupId"));
        // its upper answer retries the round
        Game.tap(320, 187);
        Game.await(31, 10000);
        // lost again, its lower answer saves and quits; continued, play opens the in-game menu
        Game.await(6, 40000);
        Game.tap(320, 236);
        Game.await(7, 10000);
        Game.tapEntry(87);
        Game.enterLevel();
        Game.await(17, 10000);
        Thread.sleep(1000);
        Game.key(Game.LEFT_SOFT);
        Game.await(11, 5000);
    }

    @Test(timeout = 240000)
    public void wonRoundsScoreIsKeptAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        List<String> c = winTheRound();
        c.addAll(Arrays.asList("print objectsForced", "key -2", "key -5", "await 7", "entry 77", "await 37", "print animFrames"));
        List<String> first = Game.run(home, c.toArray(new String[0]));
        assertTrue(first.toString(), first.contains("objectsForced=true"));
        List<String> second = Game.run(home, "entry 77", "await 37", "print animFrames");
        String best = first.get(first.size() - 2);
        // bank 0, difficulty 0 (the level choice's first entry), chapter 0 holds the round's score
        assertTrue(first.toString(), best.startsWith("animFrames=[[[") && !best.startsWith("animFrames=[[[0,"));
        assertEquals(best, second.get(second.size() - 2));
    }
}
