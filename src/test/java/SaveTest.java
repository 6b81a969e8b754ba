/*
 * Tests saving and loading. The state method takes a 26-value snapshot: position, camera, hero 0's
 * reward, the first enemy's and pickup's flags, the equipped weapon, and for each of the three
 * heroes their level, experience, health, maxHealth, morale and attack. A game saved after a
 * battle can then be compared whole once Continue brings it back from the title. A second test
 * writes a SaveStore twice and checks that reading and loading both give the later values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
  private static int[] state(GameCanvas canvas) {
    int[] values = new int[26];
    values[0] = canvas.player.posX;
    values[1] = canvas.player.posY;
    values[2] = canvas.map.cameraX;
    values[3] = canvas.map.cameraY;
    values[4] = canvas.heroes[0].reward;
    values[5] = canvas.enemies[0].dead ? 1 : 0;
    values[6] = canvas.taken[0] ? 1 : 0;
    values[7] = canvas.heroes[0].equipment[0].type;
    for (int i = 0; i < 3; i++) {
      Unit hero = canvas.heroes[i];
      int[] hv = {hero.level, hero.experience, hero.health, hero.maxHealth, hero.morale, hero.attack};
      // Hero i's six values start at index 8 + 6i, so values[8] is hero 0's level, which the first
      // test expects to be 2 after the battle.
      System.arraycopy(hv, 0, values, 8 + i * 6, 6);
    }
    return values;
  }

  @Test
  public void continueBringsBackTheSavedGame() {
    GameCanvas canvas = Game.newGame();
    Game.walk(Canvas.RIGHT, 2);
    Game.press(Canvas.KEY_STAR);
    Game.press(Canvas.DOWN, 8);
    Game.press(Canvas.FIRE);
    Game.press(Canvas.KEY_STAR);
    Game.encounter(0);
    Game.fight(60000);
    assertEquals(2, canvas.scene);
    // the hero may have taken a step right as the battle ended
    while (Game.column() > 10) {
      Game.walk(Canvas.LEFT, 1);
    }
    // FIRE at this spot saves; after that the title menu offers Continue.
    Game.press(Canvas.FIRE);
    int[] saved = state(canvas);
    assertEquals(2, saved[8]);
    Game.title();
    assertArrayEquals(new String[] {"New game", "Continue", "Exit"}, canvas.menu);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> canvas.scene == 2);
    assertArrayEquals(saved, state(canvas));
    assertTrue(canvas.enemies[0].dead);
  }

  @Test
  public void aStoreSavesASecondTimeAndReadsBackWhatItSaved() {
    Game.start();
    SaveStore store = new SaveStore("store");
    store.allocate(2, 1, 0, 1, 1, 0);
    store.writeIntArray(new int[] {3, 4});
    store.writeByte((byte) 5);
    store.save();
    store.writeIntArray(new int[] {6, 7});
    store.writeByte((byte) 8);
    store.save();
    assertArrayEquals(new int[] {6, 7}, store.readIntArray());
    assertEquals(8, store.readByte());
    store.load();
    assertArrayEquals(new int[] {6, 7}, store.readIntArray());
    assertEquals(8, store.readByte());
  }
}
