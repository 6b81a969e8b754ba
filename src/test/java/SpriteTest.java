/*
 * Tests a Sprite built from hero.txt. setSequence keeps the current frame when the sequence is the
 * same and resets it to 0 when it changes. nextFrame wraps at the frame count. Collision boxes are
 * shifted by the sprite's position. intersects counts rectangles that only share an edge as apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
  @Test
  public void sequencesAndBoxesComeFromTheDataFile() {
    Sprite hero = new Sprite("hero.txt", null);
    hero.posX = 182;
    hero.posY = 48;
    hero.setSequence(7);
    assertEquals(2, hero.getFrameCount());
    hero.nextFrame();
    assertEquals(1, hero.frame);
    hero.nextFrame();
    assertEquals(0, hero.frame);
    hero.nextFrame();
    hero.setSequence(7);
    assertEquals(1, hero.frame);
    hero.setSequence(6);
    assertEquals(0, hero.frame);
    assertEquals(32, hero.getWidth());
    assertEquals(3, hero.getCollisionBoxCount());
    // Box 1 at 192, 64 is the position 182, 48 plus offsets of 10 and 16; box index 3 is past the
    // count of 3 and gives width 0.
    assertEquals(192, hero.collisionX(1));
    assertEquals(64, hero.collisionY(1));
    assertEquals(16, hero.collisionWidth(1));
    assertEquals(0, hero.collisionWidth(3));
  }

  @Test
  public void rectanglesIntersectOnlyWhenTheyOverlap() {
    assertTrue(Sprite.intersects(0, 0, 10, 10, 9, 9, 5, 5));
    assertFalse(Sprite.intersects(0, 0, 10, 10, 10, 0, 5, 5));
    assertFalse(Sprite.intersects(0, 0, 10, 10, 0, 10, 5, 5));
  }
}
