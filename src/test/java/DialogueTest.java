import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Level 1's person: a tap walks the player to it and its script opens dialogue 0 (state 24); the
 * lines page by key 5, the answers show as rows, a tap on answer B leads to its reply, and the end
 * returns to play, where the script sees the reply's outcome and hides the person.
 */
public class DialogueTest {

    @Test(timeout = 120000)
    public void questioningThePersonSetsItsOutcome() throws Exception {
        Game.startToMenu("memory");
        Game.newGame();
        Game.await(17, 10000);
        Game.tap(520, 270);
        Thread.sleep(700);
        Game.tap(520, 270);
        Game.await(24, 10000);
        Game.key(53);
        Thread.sleep(1500);
        Game.key(53);
        Thread.sleep(1500);
        Field f = MoveQueue.class.getDeclaredField("entries");
        f.setAccessible(true);
        int[] e = (int[]) f.get(Game.get("renderer"));
        // the second answer row: touch category 20, key 53, item 1
        assertEquals(20, e[11 + 4]);
        assertEquals(1, e[11 + 6]);
        Game.tap(e[11] + 10, e[12] + 10);
        Thread.sleep(1500);
        assertEquals(24, Game.state());
        Game.key(53);
        Game.await(17, 5000);
        Thread.sleep(500);
        assertEquals("evidence 0 status", 2, ((short[][]) Game.get("enemyData"))[0][14]);
        assertTrue("the person hidden", (Sprite.findById(7).flags & 2) != 0);
    }
}
