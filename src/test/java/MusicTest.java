/*
 * Checks that a new game's music player has already started and has canvas.music among its
 * listeners, read by reflection from the player's private vListeners Vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
  @Test
  public void theTunePlaysFromTheStartOfAGameWithItsListener() throws Exception {
    GameCanvas canvas = Game.newGame();
    Player player = canvas.music.player;
    assertEquals(Player.STARTED, player.getState());
    Field listeners = player.getClass().getDeclaredField("vListeners");
    listeners.setAccessible(true);
    assertTrue(((Vector<?>) listeners.get(player)).contains(canvas.music));
  }
}
