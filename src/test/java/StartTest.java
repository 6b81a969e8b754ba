/*
 * Checks that after startup the canvas reaches scene 1 and its menu offers only New game and Exit.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void showsTheTitleAfterTheCheck() {
    GameCanvas canvas = Game.start();
    Game.waitFor(() -> canvas.scene == 1);
    assertArrayEquals(new String[] {"New game", "Exit"}, canvas.menu);
  }
}
