/*
 * Map item drawn as an animated sprite with an optional ellipse shadow; its position is kept in
 * map coordinates, so drawing subtracts the camera offset and hit tests add it to the player's
 * screen-space box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {

  byte animation;

  public Pickup(String resourceName, Image sprite) {
    super(resourceName, sprite);
  }

  public final void draw(Graphics graphics, TileMap tilemap, int x, int y, boolean shadow) {
    // posX and posY hold map coordinates, which hits compares against.
    this.posX = x;
    this.posY = y;
    graphics.setColor(35, 37, 42);
    // Shadow comes from collision box 0 and only when that box is wider than 5 pixels.
    if (this.getCollisionBoxCount() > 0 && shadow && this.collisionWidth(0) > 5) {
      graphics.fillArc(
              this.collisionX(0) - tilemap.cameraX,
              this.collisionY(0) - tilemap.cameraY,
              this.collisionWidth(0),
              this.collisionHeight(0),
              0,
              360
      );
    }

    this.setSequence(this.animation);
    this.paint(graphics, x - tilemap.cameraX, y - tilemap.cameraY, null);
  }

  public final void update() {
    this.nextFrame();
  }

  public final boolean isLastFrame() {
    return this.frame == this.getFrameCount() - 1;
  }

  /**
   * A player box 1 of width 5 or less counts as absent and never hits.
   */
  public final boolean hits(int group, Player2 player, TileMap tilemap) {
    return player.collisionWidth(1) > 5
            && intersects(
                    this.collisionX(group),
                    this.collisionY(group),
                    this.collisionWidth(group),
                    this.collisionHeight(group),
                    player.collisionX(1) + tilemap.cameraX,
                    player.collisionY(1) + tilemap.cameraY,
                    player.collisionWidth(1),
                    player.collisionHeight(1)
            );
  }
}
