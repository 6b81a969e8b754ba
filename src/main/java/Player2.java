/*
 * Player avatar that steps across a 16-pixel grid checked against layer 1 of a TileMap. move turns
 * input in nextDirection into a walking direction (1 down, 3 up, 5 left, 7 right). Each call
 * either shifts the sprite on screen or sets the map's moveState for scrolling, and the step ends
 * on a tile boundary with the matching idle direction 0, 2, 4 or 6. The draw methods then pick the
 * animation sequence from direction and advance one frame per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {

  /**
   * Pixels per move call, so an aligned step across one 16-pixel tile takes two calls.
   */
  private byte speed;
  /**
   * While true, both draw methods and move do nothing.
   */
  boolean paused;
  byte frameIndex;
  /**
   * True while a step is under way; move clears it once the collision point reaches a multiple of
   * 16.
   */
  boolean directionSet;
  private int tileCol;
  private int tileRow;
  /**
   * Walking direction kept while direction is 100, so restoreDirection can still find its idle
   * partner.
   */
  private byte savedDirection;
  /**
   * Odd values walk, even values idle, and 100 keeps the current sequence.
   */
  byte direction;
  /**
   * Input: 0 none, 1 up, 2 down, 3 left, 4 right.
   */
  byte nextDirection;

  public Player2(String resourceName, Image sprite, int spriteFrameSize, int tileSize) {
    super(resourceName, sprite);
    this.speed = 8;
    this.active = true;
    this.posX = 182;
    this.posY = 48;
    this.direction = 0;
  }

  /**
   * Collision box 1 is in screen space, so adding the camera gives the map tile under the player.
   * On a three-layer map, a non-zero tile there in layer 2 hides the shadow of box 0.
   */
  public final void draw(Graphics graphics, TileMap tilemap, byte yOffset, Image scaledSprite) {
    if (!this.paused) {
      if (tilemap.tiles.length == 3) {
        this.tileRow = (collisionY(1) + tilemap.cameraY) / tilemap.tileSize;
        this.tileCol = (collisionX(1) + tilemap.cameraX) / tilemap.tileSize;
      }

      // No shadow over a non-empty tile of the third layer
      if (tilemap.tiles.length != 3 || tilemap.tiles[2][this.tileRow][this.tileCol] == 0) {
        graphics.setColor(75, 77, 82);
        if (collisionWidth(0) > 5) {
          graphics.fillArc(collisionX(0), collisionY(0), collisionWidth(0), collisionHeight(0), 0, 360);
        }
      }

      if (this.direction != 100) {
        this.setSequence(this.direction);
      }

      this.nextFrame();
      this.paint(graphics, this.posX, this.posY + yOffset, null);
    }
  }

  /**
   * Same animation as the map draw, but at a caller-given screen position and with no shadow.
   */
  public final void draw(Graphics graphics, int x, int y, Image image) {
    if (!this.paused) {
      if (this.direction != 100) {
        this.setSequence(this.direction);
      }

      this.nextFrame();
      this.paint(graphics, x, y, null);
    }
  }

  /**
   * Turns a walking direction into its idle partner, e.g. 5 becomes 4; from 100 it uses
   * savedDirection, falling back to 0. Even directions stay unchanged.
   */
  private void restoreDirection() {
    switch (this.direction) {
      case 1:
        this.direction = 0;
        return;
      case 3:
        this.direction = 2;
        return;
      case 5:
        this.direction = 4;
        return;
      case 7:
        this.direction = 6;
        return;
      case 100:
        switch (this.savedDirection) {
          case 1:
            this.direction = 0;
            break;
          case 3:
            this.direction = 2;
            break;
          case 5:
            this.direction = 4;
            break;
          case 7:
            this.direction = 6;
            break;
          default:
            this.direction = 0;
        }
    }
  }

  /**
   * Returns the layer-1 tile beside the player in its direction, e.g. direction 3 at tileRow 5
   * reads row 4. Direction 100 and other unlisted values give 0.
   */
  public final int neighborTile(TileMap tilemap, int side) {
    this.tileRow = (collisionY(1) + tilemap.cameraY) / tilemap.tileSize;
    this.tileCol = (collisionX(1) + tilemap.cameraX) / tilemap.tileSize;
    // At the map edge the check falls through to the next side
    switch (this.direction) {
      case 2:
      case 3:
        if (this.tileRow > 0) {
          return tilemap.tiles[1][this.tileRow - 1][this.tileCol];
        }
      case 0:
      case 1:
        if (this.tileRow < tilemap.mapRows - 1) {
          return tilemap.tiles[1][this.tileRow + 1][this.tileCol];
        }
      case 4:
      case 5:
        if (this.tileCol > 0) {
          return tilemap.tiles[1][this.tileRow][this.tileCol - 1];
        }
      case 6:
      case 7:
        if (this.tileCol < tilemap.mapCols - 1) {
          return tilemap.tiles[1][this.tileRow][this.tileCol + 1];
        }
        break;
      default:
        break;
    }

    return 0;
  }

  /**
   * onMap false skips the blocking-tile test, so any input starts a step.
   */
  public final void move(TileMap tilemap, boolean onMap) {
    if (!this.paused) {
      this.tileRow = (collisionY(1) + tilemap.cameraY) / tilemap.tileSize;
      this.tileCol = (collisionX(1) + tilemap.cameraX) / tilemap.tileSize;
      switch (this.nextDirection) {
        case 0:
          if (this.direction == 100) {
            this.restoreDirection();
          }
          break;
        case 1:
          // Tile value 1 blocks: the player only turns toward it without setting directionSet.
          // Because && binds tighter than ||, !onMap alone still starts the step. A step already
          // under way keeps its direction.
          if (this.tileRow > 2 && tilemap.tiles[1][this.tileRow - 1][this.tileCol] != 1 || !onMap) {
            if (!this.directionSet) {
              this.direction = 3;
              this.directionSet = true;
            }
          } else if (!this.directionSet) {
            this.direction = 3;
          }
          break;
        case 2:
          if (this.tileRow < tilemap.mapRows - 1 && tilemap.tiles[1][this.tileRow + 1][this.tileCol] != 1
              || !onMap) {
            if (!this.directionSet) {
              this.direction = 1;
              this.directionSet = true;
            }
          } else if (!this.directionSet) {
            this.direction = 1;
          }
          break;
        case 3:
          if (this.tileCol > 0 && tilemap.tiles[1][this.tileRow][this.tileCol - 1] != 1 || !onMap) {
            if (!this.directionSet) {
              this.direction = 5;
              this.directionSet = true;
            }
          } else if (!this.directionSet) {
            this.direction = 5;
          }
          break;
        case 4:
          if (this.tileCol < tilemap.mapCols - 1 && tilemap.tiles[1][this.tileRow][this.tileCol + 1] != 1
              || !onMap) {
            if (!this.directionSet) {
              this.direction = 7;
              this.directionSet = true;
            }
          } else if (!this.directionSet) {
            this.direction = 7;
          }
          break;
        default:
          break;
      }

      if (this.directionSet) {
        // Either the player moves on screen or the map scrolls
        switch (this.direction) {
          case 1:
            // Example with screenHeight 320 and collisionHeight(0) 40: (40/32)<<4 is 16 and
            // (320/32)<<4 is 160, so the sprite moves while posY is below 144. Past that, it moves
            // only if the map bottom (mapRows*16 minus cameraY) already fits on screen; otherwise
            // moveState 20 is set.
            if (this.posY + this.getHeight() < GameCanvas.screenHeight
                && (tilemap.mapRows << 4) - tilemap.cameraY <= GameCanvas.screenHeight
                || this.posY + ((this.collisionHeight(0) / 32) << 4) < GameCanvas.screenHeight / 32 << 4) {
              this.posY += this.speed;
            } else {
              tilemap.moveState = 20;
            }
            break;
          case 3:
            if (this.posY > 0 && tilemap.cameraY <= 0
                || this.posY + ((this.collisionHeight(0) / 32) << 4) >= GameCanvas.screenHeight / 32 << 4) {
              this.posY -= this.speed;
            } else {
              tilemap.moveState = 10;
            }
            break;
          case 5:
            if (this.posX > 0 && tilemap.cameraX <= 0
                || this.posX + ((this.collisionWidth(0) / 32) << 4) >= GameCanvas.screenWidth / 32 << 4) {
              this.posX -= this.speed;
            } else {
              tilemap.moveState = 30;
            }
            break;
          case 7:
            if (this.posX + 16 < GameCanvas.screenWidth
                && (tilemap.mapCols << 4) - tilemap.cameraX <= GameCanvas.screenWidth
                || this.posX + ((this.collisionWidth(0) / 32) << 4) < GameCanvas.screenWidth / 32 << 4) {
              this.posX += this.speed;
            } else {
              tilemap.moveState = 40;
            }
        }

        tilemap.move(this.speed, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
        switch (this.direction) {
          case 1:
          case 3:
            // A remainder mod 8 is added back to posY to land on the 8-pixel grid, e.g. remainder
            // 3 adds 3.
            int mapPosY = this.collisionY(1) + tilemap.cameraY;
            if (mapPosY % 8 != 0) {
              this.posY += mapPosY % 8;
            }

            // A multiple of 16 ends the step. With no input the player goes idle; otherwise
            // direction 100 holds the current pose. moveState returns to 0 either way.
            if (mapPosY % 16 == 0) {
              if (this.nextDirection == 0) {
                this.restoreDirection();
              } else {
                this.savedDirection = this.direction;
                this.direction = 100;
              }

              tilemap.moveState = 0;
              this.directionSet = false;
            }
            break;
          case 5:
          case 7:
            int mapPosX = this.collisionX(1) + tilemap.cameraX;
            if (mapPosX % 8 != 0) {
              this.posX += mapPosX % 8;
            }

            if (mapPosX % 16 == 0) {
              if (this.nextDirection == 0) {
                this.restoreDirection();
              } else {
                this.savedDirection = this.direction;
                this.direction = 100;
              }

              tilemap.moveState = 0;
              this.directionSet = false;
            }
        }
      } else if (this.nextDirection == 0) {
        this.restoreDirection();
      }
    }
  }

  /**
   * Tests the full frame at posX and posY rather than a collision box. An inactive player, or one
   * with no collision boxes, never collides.
   */
  public final boolean collidesWith(int x, int y, int width, int height) {
    if (!this.active) {
      return false;
    } else if (this.getCollisionBoxCount() == 0) {
      return false;
    } else {
      return intersects(this.posX, this.posY, this.getWidth(), this.getHeight(), x, y, width, height);
    }
  }
}
