/*
 * JUnit tests that start a fresh game with Game.newGame and move the hero with Game.walk, then
 * check his row and column, the camera's x offset, moves that walls block, the foes an encounter
 * sets up and the items picked up into hero 0's inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest {
  @Test
  public void theHeroWalksTheCameraFollowsAndAWallStopsHim() {
    GameCanvas canvas = Game.newGame();
    assertEquals(4, Game.row());
    assertEquals(12, Game.column());
    Game.walk(Canvas.RIGHT, 3);
    assertEquals(15, Game.column());
    assertTrue(canvas.map.cameraX > 0);
    Game.walk(Canvas.UP, 1);
    assertEquals(3, Game.row());
    // The second step up leaves the row at 3, so the tile above row 3 blocks him, just as the tile
    // below row 9 does further down.
    Game.walk(Canvas.UP, 1);
    assertEquals(3, Game.row());
    Game.walk(Canvas.DOWN, 6);
    assertEquals(9, Game.row());
    Game.walk(Canvas.DOWN, 1);
    assertEquals(9, Game.row());
  }

  @Test
  public void touchingAnEnemyStartsTheEncounterThenItsBattle() {
    GameCanvas canvas = Game.newGame();
    Game.encounter(2);
    assertEquals(3, canvas.foes.length);
    assertEquals(7, canvas.foes[0].type);
  }

  @Test
  public void touchingAPickupPutsItsItemInTheFirstFreeSlot() {
    GameCanvas canvas = Game.newGame();
    // One step right from column 12 picks up nothing; the second step reaches the pickup.
    Game.walk(Canvas.RIGHT, 1);
    assertNull(canvas.heroes[0].inventory[0]);
    Game.walk(Canvas.RIGHT, 1);
    assertNotNull(canvas.heroes[0].inventory[0]);
    assertEquals(0, canvas.heroes[0].inventory[0].type);
    assertTrue(canvas.taken[0]);
    Game.walk(Canvas.RIGHT, 2);
    assertEquals(2, canvas.heroes[0].inventory[1].type);
  }
}
