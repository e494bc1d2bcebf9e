import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/**
 * A level left through the in-game menu's quit (63, popup 90) is saved in the game record; after a
 * restart the main menu's 87 loads it with the player where it stood.
 */
public class SaveContinueTest {

    @Test(timeout = 240000)
    public void quitLevelContinuesAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        List<String> first = Game.run(home, "entry 65", "await 34", "entry 142", "await 36", "entry 50", "enter", "await 17",
                "tap 420 300", "sleep 4000", "player", "key -6", "await 11", "key 56", "entry 63", "await 6", "tap 320 185",
                "await 7", "print cursorX3");
        assertTrue(first.toString(), first.contains("player=107520,76800") && first.contains("cursorX3=1"));
        List<String> second = Game.run(home, "print cursorX3", "entry 87", "enter", "await 17", "sleep 1000", "print currentScreen2",
                "player");
        assertTrue(second.toString(), second.contains("cursorX3=1") && second.contains("currentScreen2=1")
                && second.contains("player=107520,76800"));
    }
}
