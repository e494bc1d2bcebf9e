import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/** A setting changed in the options is written to the system record and read back at the next start. */
public class SettingsRestartTest {

    @Test(timeout = 240000)
    public void vibrationSettingSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        List<String> first = Game.run(home, "print vibrationEnabled", "entry 71", "await 8", "entry 80", "await 10", "entry 36", "await 8");
        assertTrue(first.toString(), first.contains("vibrationEnabled=false"));
        List<String> second = Game.run(home, "print vibrationEnabled");
        assertTrue(second.toString(), second.contains("vibrationEnabled=true"));
    }
}
