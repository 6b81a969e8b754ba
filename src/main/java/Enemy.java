/*
 * Moves and draws one on-screen enemy each frame, with behaviour chosen by type: types 1 to 4
 * patrol back and forth along a fixed line, and type 69 switches between two poses at random and
 * leaps away upward when touched. chase runs a separate pursue-or-wander routine inside an
 * 80-pixel box around the spawn point, reading map tiles through tileAt. drawAndAct paints the
 * sprite with the camera offset and then runs the patrol or leap logic. Both paths rely on
 * touchesPlayer, which is not a pure test: each call also counts down cooldown and, for dead
 * type-0 enemies, the respawn timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite
{
    /**
     * Behaviour selector: 1 to 4 patrol and 69 is the leaping kind. Other values, such as 0, get
     * only drawing, chase and the respawn handled in touchesPlayer.
     */
    private byte type;
    /**
     * Animation sequence index passed to setSequence each frame; the logic below uses values 0 to
     * 7 both as poses and as movement directions.
     */
    byte facing;
    /**
     * Used only by type 69: it picks the resting facing (startFrame % 2) and sets the period of
     * the random pose choice in drawAndAct.
     */
    private byte startFrame;
    byte animFrame;
    /**
     * Side of the square box, centred on the spawn point, that chase uses as its pursuit range and
     * its wander bounds.
     */
    private byte size;
    boolean dead;
    String[] frameNames;
    String[] altNames;
    /**
     * Top-left corner of that box; e.g. spawn x 200 with size 80 gives 160, so wandering stays
     * within 160..240.
     */
    private int originX;
    private int originY;
    /**
     * Counts touchesPlayer calls while a type-0 enemy is dead; the enemy revives on the 301st.
     */
    private int respawnTimer;
    private int spawnX;
    private int spawnY;
    /**
     * Non-zero while drawEffect plays the hit effect; drawEffect clears it when the effect reaches
     * its last frame.
     */
    byte hitTimer;
    /**
     * Type 69 state: -1 idle, 0 or 1 a randomly chosen pose, 3 mid-leap.
     */
    private byte attackState;
    /**
     * Frames spent in the current leap; new random poses are picked only while it is 0.
     */
    private byte attackTimer;
    private byte animTimer;
    /**
     * For types 1 to 4, patrol steps taken away from the start point; in chase's wander branch,
     * frames since the last direction change.
     */
    private byte moveCounter;
    private boolean reversing;
    private Random rng;
    /**
     * Wander direction: 0 up, 1 down, 2 left, 3 right. tileAt also uses it to choose which
     * neighbouring tile to inspect.
     */
    private byte aiMode;
    private int tileCol;
    private int tileRow;
    /**
     * While it is positive, touchesPlayer counts it down and reports no contact; drawAndAct skips
     * frames where it is odd.
     */
    byte cooldown;
    
    Enemy(final String name, final Image image, final byte type, final int positionX, final int positionY, final byte startFrame) {
        super(name, image);
        this.size = 80;
        this.attackState = -1;
        this.type = type;
        this.posX = positionX;
        this.posY = positionY;
        this.startFrame = startFrame;
        this.rng = new Random();
        this.originX = positionX - this.size / 2;
        this.originY = positionY - this.size / 2;
        this.spawnX = positionX;
        this.spawnY = positionY;
        // Type 69 starts in one of its two resting poses, chosen by the parity of startFrame.
        if (type == 69) {
            this.facing = (byte)(startFrame % 2);
        }
    }
    
    /**
     * Draws the enemy first and then advances its behaviour, so any position change made here
     * shows on the next frame.
     */
    public final void drawAndAct(final Graphics g, final TileMap tileMap, final Player2 player, final Image image) {
        // Dead enemies and odd cooldown values skip both drawing and movement for this frame.
        if (this.dead || this.cooldown % 2 != 0) {
            return;
        }
        g.setColor(75, 77, 82);
        // Every type except 69 gets a grey filled ellipse over collision box 0, drawn before the
        // sprite so it sits underneath.
        if (this.type != 69) {
            g.fillArc(this.collisionX(0) - tileMap.cameraX, this.collisionY(0) - tileMap.cameraY, this.collisionWidth(0), this.collisionHeight(0), 0, 360);
        }
        this.setSequence(this.facing);
        this.nextFrame();
        this.paint(g, this.posX - tileMap.cameraX, this.posY - tileMap.cameraY, image);
        // Patrol: 91 steps forward, then 91 back to the start. For example, type 1 at 2 px a step
        // travels 182 px down and returns. A step is taken only while not touching the player, so
        // contact halts the patrol.
        if (this.type > 0 && this.type < 5) {
            if (!this.reversing) {
                // For each patrol type, touchesPlayer runs twice per frame (here and in one of the
                // contact checks below), and each call lowers cooldown.
                if (!this.touchesPlayer(player, tileMap)) {
                    if (this.type == 1) {
                        this.facing = 1;
                        this.posY += 2;
                    }
                    else if (this.type == 2) {
                        this.facing = 5;
                        this.posX += 2;
                    }
                    else if (this.type == 3) {
                        this.facing = 1;
                        this.posX -= 4;
                    }
                    else if (this.type == 4) {
                        this.facing = 1;
                        this.posY += 4;
                    }
                    ++this.moveCounter;
                }
                if (this.moveCounter > 90) {
                    this.reversing = true;
                }
            }
            else {
                if (!this.touchesPlayer(player, tileMap)) {
                    if (this.type == 1) {
                        this.facing = 3;
                        this.posY -= 2;
                    }
                    else if (this.type == 2) {
                        this.facing = 6;
                        this.posX -= 2;
                    }
                    else if (this.type == 3) {
                        this.facing = 3;
                        this.posX += 4;
                    }
                    else if (this.type == 4) {
                        this.facing = 3;
                        this.posY -= 4;
                    }
                    --this.moveCounter;
                }
                if (this.moveCounter == 0) {
                    this.reversing = false;
                }
            }
            // While touching, the pose follows player.direction; directions not listed keep the
            // current facing.
            if ((this.type == 1 || this.type == 2) && this.touchesPlayer(player, tileMap)) {
                switch (player.direction) {
                    case 0: {
                        this.facing = 2;
                        break;
                    }
                    case 4: {
                        this.facing = 4;
                        break;
                    }
                    case 6:
                    case 2: {
                        this.facing = 0;
                        break;
                    }
                }
            }
            if ((this.type == 3 || this.type == 4) && this.touchesPlayer(player, tileMap)) {
                switch (player.direction) {
                    case 0:
                    case 6: {
                        this.facing = 0;
                        break;
                    }
                    case 4:
                    case 2: {
                        this.facing = 2;
                        break;
                    }
                }
            }
        }
        // Type 69: animTimer cycles through 0..120 and times the random pose choice at the end of
        // this block.
        if (this.type == 69) {
            ++this.animTimer;
            if (this.animTimer > 120) {
                this.animTimer = 0;
            }
            if (this.attackState != -1) {
                if (this.attackState == 0) {
                    this.facing = 2;
                }
                else if (this.attackState == 1) {
                    this.facing = 4;
                }
                else {
                    // Leaping (state 3): the enemy moves 16 px up and 16 px sideways each frame.
                    // After 101 frames it returns to the spawn point, goes idle and restores its
                    // resting pose.
                    ++this.attackTimer;
                    if (this.attackTimer > 100) {
                        this.attackTimer = 0;
                        this.posX = this.spawnX;
                        this.posY = this.spawnY;
                        this.attackState = -1;
                        this.facing = (byte)(this.startFrame % 2);
                    }
                    // Facing 6 means the leap started leftward; any other facing, including 7,
                    // leaps right.
                    if (this.facing == 6) {
                        this.posX -= 16;
                        this.posY -= 16;
                    }
                    else {
                        this.posX += 16;
                        this.posY -= 16;
                    }
                }
            }
            // Contact starts or restarts a leap: left when showing pose 0, right otherwise.
            // attackState 3 keeps the leap going on later frames.
            if (this.touchesPlayer(player, tileMap)) {
                if (this.attackState == 0) {
                    this.facing = 6;
                    this.posX -= 16;
                    this.posY -= 16;
                }
                else {
                    this.facing = 7;
                    this.posX += 16;
                    this.posY -= 16;
                }
                this.attackState = 3;
            }
            // The period is 25 + 2 * (startFrame + 1), since + binds tighter than <<. For example,
            // startFrame 0 gives 27, so animTimer 0, 27, 54, 81 and 108 each pick pose 0 or 1, but
            // only while attackTimer is 0.
            if (this.animTimer % (25 + (this.startFrame + 1 << 1)) == 0 && this.attackTimer == 0) {
                this.attackState = (byte)this.randomInt(0, 1);
            }
        }
    }
    
    /**
     * Plays the pickup animation 16 px above the enemy while hitTimer is set, once per hit: on the
     * animation's last frame the timer is cleared and the animation rewound.
     */
    public final void drawEffect(final Graphics g, final Pickup pickup, final TileMap tileMap, final boolean dead2) {
        if (this.hitTimer != 0) {
            pickup.draw(g, tileMap, this.posX, this.posY - 16, true);
            pickup.nextFrame();
        }
        if (this.hitTimer != 0 && pickup.isLastFrame()) {
            this.hitTimer = 0;
            pickup.frame = 0;
        }
    }
    
    /**
     * The result lies in 0..max: the remainder of nextInt by max + 1 is between -max and max, and
     * Math.abs folds it to non-negative. For example, max 3 gives 0 to 3.
     */
    private int randomInt(final int min, final int max) {
        return Math.abs(this.rng.nextInt() % (max + 1));
    }
    
    /**
     * Pursues the player when the distance on both axes is under size, otherwise wanders. The
     * player's position is in screen space, so cameraX/Y are added to compare it with the enemy's
     * world position.
     */
    public final void chase(final Player2 player, final TileMap tileMap) {
        if (this.dead) {
            return;
        }
        if (Math.abs(this.posX - player.posX - tileMap.cameraX) < this.size && Math.abs(this.posY - player.posY - tileMap.cameraY) < this.size) {
            if (player.posX + tileMap.cameraX - this.posX > 0 && player.posY + tileMap.cameraY - this.posY < 0) {
                this.facing = 3;
            }
            else {
                this.facing = 1;
            }
            // Moves only while inside the map (16 px tiles, from the << 4) and the layer-1 tile
            // ahead is not 1. Each step closes 1/16 of the gap, truncated: a 64 px gap gives 4 px,
            // and gaps under 16 px give no step.
            if (this.posX > 0 && this.posY > 0 && this.posX < tileMap.mapCols << 4 && this.posY < tileMap.mapRows << 4 && this.tileAt(tileMap, 1) != 1) {
                this.posX -= (this.posX - player.posX - tileMap.cameraX) / 16;
                this.posY -= (this.posY - player.posY - tileMap.cameraY) / 16;
            }
        }
        else {
            // Every 11 frames a new random wander direction 0..3 is chosen.
            ++this.moveCounter;
            if (this.moveCounter > 10) {
                this.moveCounter = 0;
                this.aiMode = (byte)this.randomInt(0, 3);
            }
            if (this.posX > 0 && this.posY > 0 && this.posX < tileMap.mapCols << 4 && this.posY < tileMap.mapRows << 4 && this.tileAt(tileMap, 1) != 1) {
                // Each direction walks 2 px a frame until it reaches its edge of the origin box,
                // then shows a standing pose: 2 after up or right, 0 after down or left.
                switch (this.aiMode) {
                    case 3: {
                        this.facing = 3;
                        if (this.posX < this.originX + this.size) {
                            this.posX += 2;
                            break;
                        }
                        this.facing = 2;
                        break;
                    }
                    case 0: {
                        this.facing = 3;
                        if (this.posY > this.originY) {
                            this.posY -= 2;
                            break;
                        }
                        this.facing = 2;
                        break;
                    }
                    case 1: {
                        this.facing = 1;
                        if (this.posY < this.originY + this.size) {
                            this.posY += 2;
                            break;
                        }
                        this.facing = 0;
                        break;
                    }
                    case 2: {
                        this.facing = 1;
                        if (this.posX > this.originX) {
                            this.posX -= 2;
                            break;
                        }
                        this.facing = 0;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the layer-1 tile next to the top-left corner of collision box 1, in the aiMode
     * direction, or 0 when none of the checked neighbours is in range; chase treats tile 1 as
     * blocking.
     */
    private int tileAt(final TileMap tileMap, final int n) {
        this.tileRow = this.collisionY(1) / tileMap.tileSize;
        this.tileCol = this.collisionX(1) / tileMap.tileSize;
        // Cases fall through: when a neighbour is out of range the next direction is tried
        switch (this.aiMode) {
            case 0: {
                if (this.tileRow > 0 && this.tileCol >= 0 && this.tileCol < tileMap.mapCols - 1) {
                    return tileMap.tiles[1][this.tileRow - 1][this.tileCol];
                }
            }
            case 1: {
                if (this.tileRow < tileMap.mapRows - 1 && this.tileCol >= 0 && this.tileCol < tileMap.mapCols - 1) {
                    return tileMap.tiles[1][this.tileRow + 1][this.tileCol];
                }
            }
            case 2: {
                if (this.tileCol > 0 && this.tileRow > 0 && this.tileRow < tileMap.mapRows - 1) {
                    return tileMap.tiles[1][this.tileRow][this.tileCol - 1];
                }
            }
            case 3: {
                if (this.tileCol < tileMap.mapCols - 1 && this.tileRow > 0 && this.tileRow < tileMap.mapRows - 1) {
                    return tileMap.tiles[1][this.tileRow][this.tileCol + 1];
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Advances the timers on every call, then tests contact: the enemy's collision box 1 is
     * shifted into screen space by the camera and intersected with the player's box 2, which is
     * already in screen space. Dead or cooling-down enemies never report contact.
     */
    public final boolean touchesPlayer(final Player2 player, final TileMap tileMap) {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // Only type 0 revives: after 301 calls while dead, dead is cleared and the enemy can
        // collide and be drawn again.
        if (this.dead && this.type == 0) {
            ++this.respawnTimer;
            if (this.respawnTimer > 300) {
                this.respawnTimer = 0;
                this.dead = false;
            }
        }
        if (!this.dead && this.cooldown == 0) {
            return intersects(this.collisionX(1) - tileMap.cameraX, this.collisionY(1) - tileMap.cameraY, this.collisionWidth(1), this.collisionHeight(1), player.collisionX(2), player.collisionY(2), player.collisionWidth(2), player.collisionHeight(2));
        }
        return false;
    }
}
