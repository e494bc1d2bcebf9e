import org.junit.Test;

/**
 * The story's end (the hotspot at 565, 170 on level 1): the loader opens the credits (30), whose
 * back key leads to the main menu (7).
 */
public class StoryEndTest {

    @Test(timeout = 120000)
    public void theStorysEndShowsTheCreditsThenTheMainMenu() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        Thread.sleep(1000);
        Game.tap(565, 170);
        Game.await(30, 10000);
        Game.key(Game.BACK);
        Game.await(7, 5000);
    }
}
