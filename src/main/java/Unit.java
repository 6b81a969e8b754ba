/*
 * Runs one combatant in a side-scrolling battle: stats and levelling, per-frame AI, movement, hit
 * detection, damage, knockback and floating numbers. Types 0 to 2 form one side and advance by
 * raising posX. Higher types form the other side and advance by lowering it, and types 8 to 11
 * each run their own routine. Each frame, update picks a state (an animation sequence index),
 * moves the unit, steps its effect sprite and then lets takeHits resolve contact with the opposing
 * array; render then draws the result. Units steer each other by writing each other's fields and
 * shared GameCanvas statics.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on Sprite for posX, posY, frame, the numbered collision boxes and painting. Type 0 gets
 * no AI here; updateMoveAction moves it and also scrolls the tile map.
 */
public final class Unit extends Sprite {
  /**
   * Worn items: four slots for types 0 and 1, two for type 2, and null for every other type,
   * because only the constructor creates it.
   */
  Skill[] equipment;
  Skill[] inventory;
  /**
   * Skill indices offered to tactic 3, with -1 marking an empty slot. Type 0 starts with 0, 1 and
   * 2 filled; types 1 and 2 start empty.
   */
  byte[] skillSlots;
  /**
   * AI mode for types 1 and 2, read in update's decide block. 0 uses plain attacks only, 1 to 3
   * mix in skills, and 2 and 3 can also fire the special.
   */
  byte tactic;
  int strength;
  int vitality;
  int intellect;
  int dexterity;
  /**
   * Set to 500 for type 0 in the constructor; otherwise only loadStats sets it.
   */
  int reward;
  int attack;
  int defense;
  /**
   * Added to health by drawHealthBar on its own timer, so regeneration only happens while the bar
   * is drawn in non-numeric mode; moraleRegen works the same way through drawMoraleBar.
   */
  int healthRegen;
  int moraleRegen;
  int critChance;
  /**
   * Pending buff written by a type 2 ally's skill 1. updateBuffs adds it to attack on its first
   * tick and takes it back later, and while it is non-zero a second buff is refused.
   */
  int attackBonus;
  int defenseBonus;
  int step = 1;
  byte attackBonusTimer;
  private byte defenseBonusTimer;
  int health;
  int morale;
  int maxHealth;
  int maxMorale;
  int experience;
  int level;
  int type;
  /**
   * Current animation sequence index. The AI, knockback, hit handling and action queue all
   * overwrite it within one frame, so the last writer wins; render hands it to setSequence.
   */
  byte state;
  private byte speed;
  private byte attackDelay;
  private byte speedBonus;
  private byte slot;
  private int sightRange;
  private int attackRange;
  /**
   * Resting y, taken from the spawn y. Falls, lifts and knockback are measured and clamped against
   * it, and render places the type 0 shadow on it.
   */
  int groundY;
  /**
   * Effect sprite driven by this unit's skills and special routines. It is drawn at
   * effectX/effectY only while effectActive, and each launch sets its animation, so one sprite
   * serves every skill.
   */
  Pickup effect;
  boolean dead;
  /**
   * Counts paid skill casts for types 1 and 2 and is capped at 10 after the decide block. At 10,
   * the next qualifying decision fires the special instead and empties the count.
   */
  byte specialCharge;
  /**
   * One row of states per skill index, played in order by playSequence while casting.
   */
  private byte[][] sequences;
  /**
   * Morale price per skill index. The specials (skill 7 for type 1, skill 9 for type 2) lie past
   * the end of their arrays and are paid with specialCharge instead.
   */
  byte[] skillCosts;
  private boolean hitEffectVisible;
  private boolean impactVisible;
  private int hitEffectX;
  private int hitEffectY;
  private byte hitEffectAnimation;
  /**
   * Set on a unit held by a type 8 grab. render then clips drawing to 64 pixels below groundY.
   */
  private boolean clipped;
  private int effectX;
  private int effectY;
  /**
   * Extra draw-only y offset applied while a type 8 unit lifts this unit; posY stays unchanged.
   */
  private int liftOffset;
  /**
   * While set, update skips animation, AI, queued actions and buffs for this unit; freeze spells
   * and grabs set it.
   */
  boolean frozen;
  boolean effectActive;
  /**
   * Queued states for type 0's chained attacks, with 0 meaning empty. queueAction fills it and
   * updateActions plays and clears it.
   */
  byte[] actionQueue = new byte[5];
  private byte queueIndex;
  /**
   * The three states type 8 plays through playSequence whenever updateIdle sets casting.
   */
  private byte[] attackSequence = {4, 5, 6};
  /**
   * True while a skill sequence or special plays. playSequence clears it when the sequence ends,
   * and several effect chains clear it when they finish.
   */
  boolean casting;
  byte sequenceIndex;
  /**
   * Index of the chosen skill. It selects both the sequence row and the effect branch in update,
   * and keeps its value after a cast until the next decision.
   */
  byte skill;
  private boolean falling;
  private byte attackTimer;
  /**
   * For type 1, the slot of the opponent it aims at; for type 4, a value that findAttacker
   * compares with the victim's type. Either way it lets ranged hits register without box contact.
   */
  private byte targetIndex;
  private byte skillTimer;
  /**
   * Counter shared by the effects: a chain position in the x-sorted opponents, a lifetime capped
   * at 120, or a freeze duration, depending on the skill.
   */
  private byte effectStep;
  /**
   * Ally index for type 2 skills; the heal skills treat 2 as the unit itself.
   */
  byte skillTarget;
  /**
   * Hits taken, used by types 8 to 11 to trigger counterattacks; each routine has its own
   * threshold and reset.
   */
  private byte hitCounter;
  /**
   * Second hit tally for types 8, 9 and 11, and a count of wind-ups for type 10. It is compared
   * against rageLimit or fixed numbers to start the heavier moves.
   */
  private byte rageCounter;
  /**
   * Threshold for type 8's raging grab; type 9 starts its charge cycle at 10 below it.
   */
  private byte rageLimit = 20;
  /**
   * Frame counter reused by types 8, 9 and 10 for their phased moves.
   */
  private byte phaseTimer;
  private boolean raging;
  private boolean charging;
  private byte idleTimer;
  private byte phase;
  /**
   * Horizontal drift for a type 10 unit in slot 0: 1 is left, 2 is right, anything else stands
   * still. secondDirection does the same for slot 1.
   */
  private byte firstDirection;
  private byte secondDirection;
  /**
   * Lets a type 10 unit drop its row of falling bombs during its next hold in phase 2; cleared on
   * both partners once the row ends.
   */
  private boolean bombReady;
  /**
   * Frames the hit state is held after a hit. takeHits counts it down only on the ground (always
   * for type 6) and returns to state 0 when it reaches zero.
   */
  private byte recoilTimer;
  /**
   * True while updateKnockback runs the scripted motion chosen by knockbackType; each case clears
   * it when its motion completes.
   */
  private boolean knockback;
  private boolean shaking;
  private byte knockbackType;
  private byte shakeStep;
  /**
   * 0 shakes the screen vertically through GameCanvas.shakeY, and only while grounded; 1 shakes
   * horizontally through shakeX.
   */
  private byte shakeMode;
  private byte knockbackStep;
  private byte airTimer;
  /**
   * Frames a unit of type 3 or higher hangs in the air before gravity acts. takeHits raises it to
   * 6 when a casting type 0 attacker hits an airborne target.
   */
  private byte airDelay = 4;
  /**
   * Set by every resolved hit. reactTo clears it once the attacker's state has produced a
   * knockback, so each hit causes at most one reaction.
   */
  private boolean reactPending;
  /**
   * Cycles 0 to 9 while in contact, so posX wobbles by one pixel each frame.
   */
  private byte jitter;
  private boolean healVisible;
  /**
   * Rises by 2 before each draw; the heal number hides once the offset passes 20, which gives 11
   * draws.
   */
  private byte healOffset;
  private int healAmount;
  // each popup: [0] = kind (0 free, 1 normal, 2 critical), [1] = rise offset
  private byte[][] damagePopups = new byte[10][2];
  /**
   * Numbers shown by the popups, at the same index as damagePopups.
   */
  private int[] damageValues = new int[10];
  /**
   * Latched when an opponent reaches frame 1 of an attacking state. takeHits consumes it on the
   * next contact, so a swing deals damage once even if boxes overlap for several frames.
   */
  private boolean hitPending;
  private byte hitRoll;
  private int damage;
  /**
   * Frames since a unit of type 3 or higher reached zero health; checkDefeat uses it to remove the
   * body.
   */
  private byte deathTimer;
  private byte healthRegenTimer;
  private byte moraleRegenTimer;
  private Random random = new Random();
  /**
   * Equipment bonuses, kept separately and re-added by applyEquipment after every stat recompute.
   */
  int bonusDefense;
  int bonusCrit;
  /**
   * Set by levelUp so the caller can notice a level gain; advanceLevels clears it, so levels
   * replayed at construction are not reported.
   */
  boolean leveledUp;
  byte marker;

  /**
   * Stores position, timing and ranges, and treats the spawn y as the ground. Only types 0 to 2
   * receive sequences, skill costs, slots, bags and stats, from resetStats or from advanceLevels.
   * Other types get none of these, so their combat stats come only from later writes such as
   * loadStats.
   */
  public Unit(String name, Image image, int x, int y, int level,
         byte type, byte speed, byte attackDelay, int attackRange, int sightRange, Pickup effect,
         byte slot) {
    super(name, image);
    active = true;
    posX = x;
    posY = y;
    this.level = level;
    this.type = type;
    this.speed = speed;
    this.attackDelay = attackDelay;
    this.attackRange = attackRange;
    this.sightRange = sightRange;
    this.effect = effect;
    this.slot = slot;
    groundY = y;
    if (type == 0) {
      sequences = new byte[][] { {35}, {20, 11, 16, 13, 12},
                {22, 6, 8, 6, 7, 21, 14, 10},
                {34, 34, 18, 19, 18, 19, 18, 19, 31},
                {22, 21, 8, 9, 6, 7, 8, 14, 20, 12}};
      // Type 0's skills cost at most one morale, and skill 0 is free.
      skillCosts = new byte[] {0, 1, 1};
      reward = 500;
    }
    if (type == 1) {
      sequences = new byte[][] { {7, 7, 7}, {8, 10, 11}, {12, 13, 14}, {8, 10, 11},
                {8, 9, 9, 9, 9, 9, 11}, {12, 13, 14},
                {8, 10, 11},
                {7, 7, 7, 8, 9, 9, 9, 9, 9, 11, 12, 13, 14}};
      skillCosts = new byte[] {6, 8, 8, 12, 16, 14, 22};
    }
    if (type == 2) {
      sequences = new byte[][] { {10}, {7, 10}, {7, 10}, {8, 10},
                {7, 8, 10}, {7, 8, 10}, {7, 9, 10},
                {7, 9, 10},
                {7, 9, 10}, {8, 9, 10}};
      skillCosts = new byte[] {10, 10, 12, 20, 18, 18, 20, 16, 32};
    }
    if (type < 3) {
      // Every slot starts empty (-1) except for type 0, which gets all three skills assigned.
      skillSlots = new byte[3];
      skillSlots[0] = -1;
      skillSlots[1] = -1;
      skillSlots[2] = -1;
      if (type == 0) {
        skillSlots[0] = 0;
        skillSlots[1] = 1;
        skillSlots[2] = 2;
      }
      inventory = new Skill[6];
      if (type != 0 && type != 1) {
        equipment = new Skill[2];
      } else {
        equipment = new Skill[4];
      }
      // Levels above 1 are replayed from level 1, so the stats match a unit that earned them;
      // level 1 just takes the base stats.
      if (level > 1) {
        advanceLevels(level);
      } else {
        resetStats();
      }
    }
  }

  /**
   * Draws the unit for one frame: shadow, sprite, hit spark, weapon, skill effect, impact and
   * floating numbers. It also advances the damage popups and heal number, so it must run once per
   * frame for them to rise at their set pace. While a fresh critical number shows, it toggles
   * GameCanvas.shakeX.
   */
  public final void render(Graphics g, TileMap tileMap, Pickup hitEffect,
         Image[] digits, Pickup weapon,
         Pickup impact, Image image) {
    // A unit without its own effect adopts the passed weapon sprite and keeps it from then on.
    if (effect == null && weapon != null) {
      effect = weapon;
    }
    // A grabbed unit is clipped just below the ground, so the lifted sprite is cut off there.
    if (clipped) {
      g.setClip(0, 0, GameCanvas.screenWidth, groundY + 64);
    }
    if (!dead) {
      g.setColor(75, 77, 82);
      // A collision box 0 wider than 5 pixels doubles as the shadow ellipse; otherwise only type 0
      // gets a computed one.
      if (collisionWidth(0) > 5) {
        g.fillArc(collisionX(0) - tileMap.cameraX, collisionY(0) - tileMap.cameraY,
              collisionWidth(0), collisionHeight(0), 0, 360);
      } else if (type == 0) {
        // The shadow shrinks and shifts as the unit rises but stays on the ground line. At 60
        // pixels above groundY it moves 10 right and narrows by 20.
        g.fillArc(posX - tileMap.cameraX - 10 + (groundY - posY) / 6,
             groundY - tileMap.cameraY + collisionHeight(2) - 6,
             getWidth() / 2 - (groundY - posY) / 3, 8,
             0, 360);
      }
      setSequence(state);
      paint(g, posX - tileMap.cameraX,
               posY - tileMap.cameraY + liftOffset, image);
      if (hitEffectVisible && hitEffect != null) {
        // Animation 3 is placed by a type 4 attacker, which stores the spot in hitEffectX/Y; any
        // other animation follows the unit.
        if (hitEffectAnimation == 3) {
          hitEffect.animation = hitEffectAnimation;
        } else {
          hitEffectX = posX;
          hitEffectY = posY;
        }
        hitEffect.draw(g, tileMap, hitEffectX, hitEffectY, true);
      }
      if (weapon != null && type == 0) {
        // The weapon animation mirrors type 0's state, so its rows must line up with the body's
        // sequences.
        weapon.animation = state;
        weapon.draw(g, tileMap, posX, posY, true);
      }
      if (effect != null && effectActive) {
        effect.draw(g, tileMap, effectX, effectY, true);
      }
      // The impact shows only in state 3 or for types above 7; for types 0 to 2 it is drawn 12
      // pixels to the left.
      if (impact != null && impactVisible &&
           (state == 3 || type > 7)) {
        if (type > 2) {
          impact.draw(g, tileMap, posX, posY, true);
        } else {
          impact.draw(g, tileMap, posX - 12, posY, true);
        }
      }
      if (digits != null) {
        for (byte i = 0; i < damagePopups.length; i++) {
          if (damagePopups[i][0] != 0) {
            // Normal numbers drift left for types 0 to 2 and right for the rest, critical ones
            // rise straight up, and y rises at half the offset.
            int direction = 1;
            if (type > 2) {
              direction = -1;
            }
            if (damagePopups[i][0] == 2) {
              direction = 0;
            }
            int font = 0;
            // While a critical number is fresh (offset under 15), it uses the second digit image
            // and flips shakeX every frame; after that, shakeX is reset to 0.
            if (damagePopups[i][0] == 2 && damagePopups[i][1] < 15) {
              font = 1;
              if (GameCanvas.shakeX == 0) {
                GameCanvas.shakeX = 1;
              } else {
                GameCanvas.shakeX = 0;
              }
            } else if (GameCanvas.shakeX != 0 && damagePopups[i][0] == 2) {
              GameCanvas.shakeX = 0;
            }
            drawNumber(g, digits[font], damageValues[i],
                   posX - direction * damagePopups[i][1] - tileMap.cameraX,
                   posY - damagePopups[i][1] / 2,
                   10);
            // The offset grows by 4 to 8 per frame, and the slot is freed once it reaches 30, so a
            // popup is drawn five to nine times.
            if (damagePopups[i][1] < 30) {
              damagePopups[i][1] += 4 + randomRange(0, 4);
            } else {
              damagePopups[i][1] = 0;
              damagePopups[i][0] = 0;
            }
          }
        }
      }
    }
    // Heal numbers are drawn even for dead units, using the third digit image.
    if (healVisible) {
      healOffset += 2;
      drawNumber(g, digits[2], healAmount, posX - tileMap.cameraX,
               posY - healOffset, 10);
      if (healOffset > 20) {
        healOffset = 0;
        healVisible = false;
      }
    }
  }

  /**
   * Advances the unit one frame. Unless the unit is dead (type 9 keeps running regardless), it
   * animates and then runs the AI for types 1 to 7, the skill effects for types 1 and 2, and the
   * dedicated routine for types 8 to 11, or moves type 0. Queued actions and buffs follow, and
   * then incoming hits are resolved. Defeat is then checked for types below 8, and carried effects
   * are stepped for the rest. Several branches read allies[0] to allies[2] and opponents[0]
   * directly.
   */
  public final void update(Unit[] opponents, Unit[] allies, Pickup hitEffect,
         Pickup weapon, Pickup impact,
         TileMap tileMap) {
    if (!dead || type == 9) {
      if (!frozen) {
        // Frozen units skip this whole block, so their animation, AI and effects pause together.
        if (weapon != null) {
          weapon.update();
        }
        nextFrame();
        if (effect != null && effectActive) {
          effect.update();
        }
        if (type != 0) {
          if (type < 8) {
            // Types 4 and 7 shorten their reach to 10 when an opponent is within 15, which selects
            // their close attack later in decide.
            int reach = attackRange;
            if ((type == 4 || type == 7) && findNearby(opponents, 15) != -1) {
              reach = 10;
            }
            if (type == 1) {
              // Type 1 aims at the nearest opponent unless that one is charging or out of health,
              // in which case it aims at the second nearest. sortByX re-sorts on every call.
              if (!opponents[sortByX(opponents)[0]].charging && opponents[sortByX(opponents)[0]].health > 0) {
                targetIndex = sortByX(opponents)[0];
              } else {
                targetIndex = sortByX(opponents)[1];
              }
            }
            if (type == 3) {
              // Type 3's timer fills whether or not an opponent is near and is then held at
              // attackDelay. Other types only count while an opponent is in reach and no effect is
              // running.
              if (attackTimer < attackDelay) {
                attackTimer++;
              } else {
                attackTimer = attackDelay;
              }
            } else if (findNearby(opponents, reach) != -1 && attackTimer < attackDelay && !effectActive) {
              attackTimer++;
            }
            // decide between a plain attack and a skill
            decide: {
              // An attack fires once the timer sits at attackDelay and the unit is idle, walking
              // or backing off (states 0 to 2).
              if (findNearby(opponents, reach) != -1 && attackTimer == attackDelay
                  && (state == 0 || state == 1 || state == 2)) {
                if (type == 6) {
                  // Type 6 attacks by starting its own knockback routine 6, a scripted hop in
                  // updateKnockback.
                  knockback = true;
                  knockbackType = 6;
                } else if (type != 4 && type != 7) {
                  if (type == 1) {
                    byte maxSkill = 6;
                    // The highest skill type 1 may roll is level/4, capped at 6; at level 10 it
                    // can roll skills 0 to 2.
                    if (level / 4 < 7) {
                      maxSkill = (byte) (level / 4);
                    }
                    switch (tactic) {
                      case 0:
                        state = 6;
                        break;
                      case 1:
                        // Tactic 1 tries a random skill on every fifth ready attack. An
                        // unaffordable roll still resets the timer, and any idle or walking state
                        // then becomes plain attack 6.
                        skillTimer++;
                        if (skillTimer > 4 && !effectActive) {
                          skillTimer = 0;
                          skill = (byte) randomRange(0, maxSkill);
                          if (morale >= skillCosts[skill]) {
                            casting = true;
                            morale -= skillCosts[skill];
                            specialCharge++;
                          }
                          attackTimer = 0;
                        } else {
                          state = 6;
                        }
                        if (state == 0 || state == 1) {
                          state = 6;
                        }
                        break;
                      case 2:
                        // A full charge fires the special only while GameCanvas.specialType is 0;
                        // writing 2 claims that shared slot and stops other specials from
                        // starting.
                        if (specialCharge >= 10 && GameCanvas.specialType == 0) {
                          casting = true;
                          skill = 7;
                          specialCharge = 0;
                          GameCanvas.specialType = 2;
                          GameCanvas.specialTimer = 0;
                          attackTimer = 0;
                        } else {
                          // Otherwise one random skill is cast if morale covers it and no effect
                          // is running; if not, the unit makes plain attack 6.
                          skill = (byte) randomRange(0, maxSkill);
                          if (morale >= skillCosts[skill] && !effectActive) {
                            casting = true;
                            morale -= skillCosts[skill];
                            specialCharge++;
                            attackTimer = 0;
                          } else {
                            state = 6;
                          }
                        }
                        if (state == 0 || state == 1) {
                          state = 6;
                        }
                        break;
                      case 3: {
                        if (specialCharge >= 10 && GameCanvas.specialType == 0) {
                          casting = true;
                          skill = 7;
                          specialCharge = 0;
                          GameCanvas.specialType = 2;
                          GameCanvas.specialTimer = 0;
                          attackTimer = 0;
                          break;
                        }
                        // Tactic 3 rolls one of the three slots. An empty slot, too little morale
                        // or a running effect all fall back to plain attack 6.
                        byte slotIndex = (byte) randomRange(0, 2);
                        if (skillSlots[slotIndex] != -1 && morale >= skillCosts[skillSlots[slotIndex]] && !effectActive) {
                          skill = skillSlots[slotIndex];
                          casting = true;
                          morale -= skillCosts[skill];
                          specialCharge++;
                          attackTimer = 0;
                          break;
                        }
                        state = 6;
                        break;
                      }
                      default:
                        break;
                    }
                  } else if (type == 2) {
                    switch (tactic) {
                      case 0:
                        // Under tactic 0, type 2 only swings when an opponent is within 30;
                        // otherwise it waits.
                        if (findNearby(opponents, 30) != -1) {
                          state = 6;
                        }
                        break;
                      case 1: {
                        // healthy counts the allies checked since the last hurt one (below three
                        // quarters of max health), so it reaches 3 only when all three are fine.
                        // The last hurt ally becomes the heal target. Example: with only allies[0]
                        // hurt, healthy ends at 2 and the heal stays chosen.
                        byte healthy = 0;
                        for (byte i = 0; i < 3; i++) {
                          healthy++;
                          if (allies[i].health < allies[i].maxHealth * 3 / 4) {
                            // A hurt ally triggers group heal special 9 if the unit is charged and
                            // the shared slot is free, and this leaves the decide block entirely.
                            if (specialCharge >= 10 && GameCanvas.specialType == 0) {
                              casting = true;
                              skill = 9;
                              specialCharge = 0;
                              GameCanvas.specialType = 3;
                              GameCanvas.specialTimer = 0;
                              attackTimer = 0;
                              break decide;
                            }
                            skill = 0;
                            // Above level 12, the stronger heal (skill 3) replaces skill 0.
                            if (level > 12) {
                              skill = 3;
                            }
                            skillTarget = i;
                            healthy = 0;
                          }
                        }
                        // With everyone healthy, a buff goes to ally 0 or 1 at random: skill 1
                        // above level 6, skill 4 above level 15. At level 6 or below, skill keeps
                        // its previous value.
                        if (healthy > 2) {
                          if (level > 6) {
                            skill = 1;
                          }
                          if (level > 15) {
                            skill = 4;
                          }
                          skillTarget = (byte) randomRange(0, 1);
                        }
                        if (morale >= skillCosts[skill]) {
                          casting = true;
                          morale -= skillCosts[skill];
                          specialCharge++;
                          attackTimer = 0;
                        }
                        break;
                      }
                      case 2:
                        // Two of the four rolls give skill 2; the others give 6 or 8. The cast
                        // also needs skill below level/3, so at level 9 only skill 2 can fire, at
                        // 21 skill 6 joins, and at 27 all three can.
                        switch (randomRange(0, 3)) {
                          case 0:
                            skill = 2;
                            break;
                          case 1:
                            skill = 2;
                            break;
                          case 2:
                            skill = 6;
                            break;
                          case 3:
                            skill = 8;
                            break;
                          default:
                            break;
                        }
                        if (skill < level / 3 && morale >= skillCosts[skill]) {
                          casting = true;
                          morale -= skillCosts[skill];
                          specialCharge++;
                          attackTimer = 0;
                        }
                        break;
                      case 3: {
                        if (specialCharge >= 10 && GameCanvas.specialType == 0) {
                          casting = true;
                          skill = 9;
                          specialCharge = 0;
                          GameCanvas.specialType = 3;
                          GameCanvas.specialTimer = 0;
                          attackTimer = 0;
                          break;
                        }
                        // If any slot holds heal skill 0 or 3 (the last such slot wins) and any
                        // ally is below three quarters health, the heal slot replaces the random
                        // roll and the last hurt ally becomes the target.
                        boolean hasHeal = false;
                        byte healSlot = 0;
                        byte slotIndex = (byte) randomRange(0, 2);
                        for (byte i = 0; i < 3; i++) {
                          if (skillSlots[i] == 0 || skillSlots[i] == 3) {
                            hasHeal = true;
                            healSlot = i;
                          }
                        }
                        if (hasHeal) {
                          for (byte i = 0; i < 3; i++) {
                            if (allies[i].health < allies[i].maxHealth * 3 / 4) {
                              skillTarget = i;
                              slotIndex = healSlot;
                            }
                          }
                        }
                        if (skillSlots[slotIndex] != -1 && morale >= skillCosts[skillSlots[slotIndex]]) {
                          skill = skillSlots[slotIndex];
                          casting = true;
                          morale -= skillCosts[skill];
                          specialCharge++;
                          attackTimer = 0;
                        }
                        break;
                      }
                      default:
                        break;
                    }
                  } else {
                    // Other types below 8 simply switch to attack state 4.
                    state = 4;
                  }
                } else {
                  if (type == 7) {
                    // Full reach means no opponent was close, so the far attack (state 8) is used;
                    // otherwise the close attack (state 4).
                    if (reach == attackRange) {
                      state = 8;
                    } else {
                      state = 4;
                    }
                  }
                  if (type == 4) {
                    if (reach == attackRange) {
                      state = 8;
                      // Type 4 targets the last of the sorted opponents in reach. It places that
                      // opponent's hit spark 4 left of its posX and 18 below its posY, and shows
                      // it with animation 3 only during its own first four frames.
                      if (countNearby(opponents, reach) != 0) {
                        targetIndex = sortByX(opponents)[countNearby(opponents, reach) - 1];
                        if (frame < 4) {
                          opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].hitEffectAnimation = 3;
                          opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].hitEffectVisible = true;
                        }
                        opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].hitEffectX =
                            opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].posX - 4;
                        opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].hitEffectY =
                            opponents[sortByX(opponents)[countNearby(opponents, reach) - 1]].posY + 18;
                      }
                    } else {
                      state = 4;
                    }
                  }
                }
              }
              // Timer overshoot from a previous frame wraps back to 0.
              if (attackTimer > attackDelay) {
                attackTimer = 0;
              }
              // Plain attacks end on their last frame: state 6 for types 1 and 2 when not casting,
              // and states 4 and 8 for higher types. Skill sequences are ended by playSequence
              // instead.
              if (isLastFrame() && (type == 2 && state == 6 && !casting || state == 4 && type > 2
                  || state == 8 && type > 2 || type == 1 && state == 6 && !casting)) {
                state = 0;
                attackTimer = 0;
              }
              // Applied after every increment in this block, so the charge never exceeds 10.
              if (specialCharge > 10) {
                specialCharge = 10;
              }
            }
            // walk towards the opponents unless blocked by a unit of the same kind
            move: {
              // Walks only when an opponent is in sight but none is touching yet.
              if (findNearby(opponents, sightRange) != -1 && findNearby(opponents, 0) == -1) {
                boolean blocked = false;
                for (byte i = 0; i < allies.length; i++) {
                  // A unit of type 3 or more halts behind an overlapping unit of its own type that
                  // has a smaller posX, so a line of the same type queues up instead of stacking.
                  if (type > 2 && allies[i].collisionWidth(2) > 5
                      && intersects(collisionX(2), collisionY(2), collisionWidth(2), collisionHeight(2),
                          allies[i].collisionX(2), allies[i].collisionY(2), allies[i].collisionWidth(2), allies[i].collisionHeight(2))
                      && posX > allies[i].posX && type == allies[i].type) {
                    blocked = true;
                    break;
                  }
                }
                // Moves only when nothing is within attackRange and the unit is in states 0 to 2;
                // attack and hit states keep their value.
                if (!blocked && findNearby(opponents, attackRange) == -1) {
                  if (state != 1 && state != 0 && state != 2) {
                    break move;
                  }
                  state = 1;
                  if (type > 2) {
                    posX -= speed + speedBonus;
                    break move;
                  }
                  // Types 1 and 2 walk forward only while their right edge is behind allies[0]'s
                  // posX.
                  if (posX + getWidth() < allies[0].posX) {
                    posX += speed + speedBonus;
                    break move;
                  }
                  state = 0;
                  break move;
                }
              }
              // Drops a leftover walk state when no step happened this frame.
              if (state == 1) {
                state = 0;
              }
            }
            // Under tactic 1, types 1 and 2 back away in state 2 whenever they overlap allies[0]'s
            // position.
            if ((state == 1 || state == 0 || state == 2) && type < 3 && tactic == 1
                && posX + getWidth() > allies[0].posX) {
              state = 2;
              posX -= speed + speedBonus;
            }
            // A unit of type 3 or more that is more than 10 pixels left of the rightmost living
            // opponent steps back right.
            if (type > 2 && posX < opponents[findFurthest(opponents)].posX - 10
                && opponents[findFurthest(opponents)].health > 0) {
              posX += speed + speedBonus;
            }
            // Keeps types 1 and 2 from passing the left edge of the map.
            if ((type == 1 || type == 2) && posX < 0) {
              posX = 0;
            }
          }
          // Type 1 skill effects. Each case launches the effect when its cast state and frame
          // appear, moves it every frame, and finishes by clearing effectActive and, in most
          // cases, casting.
          if (type == 1 && opponents != null && tileMap != null) {
            switch (skill) {
              case 1:
                if (state == 10 && frame == 1) {
                  // Skill 1 fires a bolt that moves 30 pixels a frame. Once it passes the right
                  // side of the view, it reappears as animation 9 on the nearest opponent (the
                  // second nearest if the nearest is charging). It then hops through the opponents
                  // in sorted order, one per finished animation, until the last.
                  effectActive = true;
                  effect.animation = 4;
                  effectX = posX;
                  effectY = posY;
                  effectStep = 0;
                }
                if (effect.animation == 4 && effectActive) {
                  effectX += 30;
                }
                if (effectX + effect.frame > GameCanvas.screenWidth + tileMap.cameraX
                    && effect.animation != 9 && effectActive) {
                  effect.animation = 9;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    if (effectStep == 0) {
                      effectStep = 1;
                    }
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                  }
                }
                if (effect.animation == 9 && effect.isLastFrame() && effectActive) {
                  if (effectStep < opponents.length - 1) {
                    effectStep++;
                    effectX = opponents[sortByX(opponents)[effectStep]].posX + 6;
                  } else {
                    effectActive = false;
                    casting = false;
                    effectStep = 0;
                    effect.frame = 0;
                  }
                }
                break;
              case 2:
              case 7: {
                // Skills 2 and 7 share one projectile. It plays animation 0 then 1 while moving 10
                // pixels a frame until it reaches the nearest non-charging target, then becomes
                // impact 9 placed 26 below posY.
                if (state == 12 && !effectActive) {
                  effectActive = true;
                  effect.animation = 0;
                  effectX = posX;
                  effectY = posY;
                }
                if (effect.animation == 0 && effect.isLastFrame() && effectActive) {
                  effect.animation = 1;
                }
                if (effect.animation == 0 || effect.animation == 1) {
                  effectX += 10;
                }
                int target = 0;
                if (opponents[sortByX(opponents)[0]].charging) {
                  target = 1;
                }
                if (effect.animation == 1 && effectX >= opponents[sortByX(opponents)[target]].posX && effectActive) {
                  effect.animation = 9;
                  effectY = posY + 26;
                  effect.frame = 0;
                }
                if (effect.animation == 9 && effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  effectStep = 0;
                  effect.frame = 0;
                }
                break;
              }
              case 3:
                // Skill 3 charges as animation 7 and flies as 8 at 30 pixels a frame. It bursts as
                // 10 on reaching the nearest non-charging target, snapping to that target's x.
                if (state == 10 && !effectActive) {
                  effectActive = true;
                  effect.animation = 7;
                  effectX = posX;
                  effectY = posY;
                  effect.frame = 0;
                }
                if (effect.animation == 7 && effect.isLastFrame() && effectActive) {
                  effect.animation = 8;
                }
                if (effect.animation == 8 && !effect.isLastFrame() && effectActive) {
                  effectX += 30;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    if (effectX >= opponents[sortByX(opponents)[1]].posX) {
                      effect.animation = 10;
                      effectX = opponents[sortByX(opponents)[1]].posX;
                    }
                  } else if (effectX >= opponents[sortByX(opponents)[0]].posX) {
                    effect.animation = 10;
                    effectX = opponents[sortByX(opponents)[0]].posX;
                  }
                }
                if (effect.animation == 10 && effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  casting = false;
                  effect.frame = 0;
                }
                break;
              case 5: {
                // Skill 5 travels as animation 3 and bursts when within 50 pixels of a grounded
                // target. effectStep, capped at 120, ends the effect after 60 frames without a
                // hit.
                if (state == 12 && frame == 1) {
                  effectActive = true;
                  effect.animation = 2;
                  effectX = posX;
                  effectY = posY;
                  effectStep = 0;
                }
                if (effectStep < 120) {
                  effectStep++;
                }
                if (effect.animation == 2 && effect.isLastFrame()) {
                  effect.animation = 3;
                }
                int target = 0;
                if (opponents[sortByX(opponents)[0]].charging) {
                  target = 1;
                }
                if (effect.animation == 3 && effectX + 50 >= opponents[sortByX(opponents)[target]].posX
                    && opponents[sortByX(opponents)[target]].posY == opponents[sortByX(opponents)[target]].groundY) {
                  effect.animation = 9;
                  effect.frame = 0;
                  effectX += 50;
                  effectY = posY + 26;
                }
                if (effect.animation == 9 && effect.isLastFrame() || effectStep > 60 && effect.animation != 9) {
                  effectActive = false;
                  effectStep = 0;
                  effect.frame = 0;
                }
                break;
              }
              case 6:
                // Skill 6 drops a bolt from above the top of the screen at 30 pixels a frame onto
                // each opponent in sorted order. effectStep starts at 1 when the nearest opponent
                // is charging, so that one is skipped.
                if (state == 10 && frame == 1) {
                  attackTimer = 0;
                  effectActive = true;
                  effect.animation = 5;
                  effectX = posX;
                  effectY = posY;
                  effectStep = 0;
                }
                if (effect.animation == 5 && effect.isLastFrame() && effectActive) {
                  effect.animation = 6;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    if (effectStep == 0) {
                      effectStep = 1;
                    }
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                  }
                  effectY = -getHeight() - 10;
                }
                if (effectActive && effect.animation == 10 && effect.isLastFrame()) {
                  if (effectStep < opponents.length - 1) {
                    effect.animation = 6;
                    effectStep++;
                    effectX = opponents[sortByX(opponents)[effectStep]].posX;
                    effectY = -getHeight() - 10;
                  } else {
                    effectActive = false;
                    casting = false;
                    effectStep = 0;
                    effect.frame = 0;
                    skill = 0;
                  }
                }
                if (effect.animation == 6 && effectActive) {
                  effectY += 30;
                  if (effectY > opponents[sortByX(opponents)[effectStep]].posY) {
                    effect.animation = 10;
                  }
                }
                break;
              default:
                break;
            }
          }
          // Type 2 skill effects, most of which heal or buff the ally at skillTarget.
          if (type == 2 && opponents != null && tileMap != null) {
            // A target in slot 1 that has died is swapped for slot 0.
            if (allies[skillTarget].health <= 0 && skillTarget == 1) {
              skillTarget = 0;
            }
            switch (skill) {
              case 0:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  effectX = allies[skillTarget].posX;
                  effectY = allies[skillTarget].posY;
                  if (skillTarget == 2) {
                    effectX = posX;
                  }
                  effectY = posY;
                  effect.animation = 0;
                }
                // On the effect's last frame a 20 percent heal lands; a maxHealth of 150 gives 30.
                // A dead ally only shows the number, and skillTarget 2 heals this unit.
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  if (skillTarget != 2) {
                    allies[skillTarget].healVisible = true;
                    allies[skillTarget].healAmount = allies[skillTarget].maxHealth * 20 / 100;
                    if (allies[skillTarget].health > 0) {
                      allies[skillTarget].health += allies[skillTarget].maxHealth * 20 / 100;
                    }
                  } else {
                    healVisible = true;
                    healAmount = maxHealth * 20 / 100;
                    health += maxHealth * 20 / 100;
                  }
                  effect.frame = 0;
                }
                break;
              case 1:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  effect.animation = 1;
                }
                effectX = allies[skillTarget].posX;
                effectY = allies[skillTarget].posY;
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  // Buffs by half the ally's attack unless a buff is already pending; updateBuffs
                  // applies and expires it.
                  if (allies[skillTarget].attackBonus == 0) {
                    allies[skillTarget].attackBonus = allies[skillTarget].attack / 2;
                  }
                  effect.frame = 0;
                }
                break;
              case 2:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    effectY = opponents[sortByX(opponents)[1]].posY;
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                    effectY = opponents[sortByX(opponents)[0]].posY;
                  }
                  effect.animation = 2;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  effect.frame = 0;
                }
                break;
              case 3:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  effectX = allies[skillTarget].posX;
                  effectY = allies[skillTarget].posY;
                  if (skillTarget == 2) {
                    effectX = posX;
                  }
                  effectY = posY;
                  effect.animation = 0;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  if (skillTarget != 2) {
                    allies[skillTarget].healVisible = true;
                    allies[skillTarget].healAmount = allies[skillTarget].maxHealth * 40 / 100;
                    if (allies[skillTarget].health > 0) {
                      allies[skillTarget].health += allies[skillTarget].maxHealth * 40 / 100;
                    }
                  } else {
                    healVisible = true;
                    healAmount = maxHealth * 40 / 100;
                    health += maxHealth * 40 / 100;
                  }
                  effect.frame = 0;
                }
                break;
              case 4:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  effect.animation = 1;
                }
                effectX = allies[skillTarget].posX;
                effectY = allies[skillTarget].posY;
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  if (allies[skillTarget].defenseBonus == 0) {
                    allies[skillTarget].defenseBonus = allies[skillTarget].defense / 2;
                  }
                  effect.frame = 0;
                }
                break;
              case 5:
                // Skill 5 freezes the nearest opponent for 50 frames counted by effectStep, then
                // thaws every opponent. Targets above type 7 jump straight to 50, so they thaw on
                // the next frame.
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    effectY = opponents[sortByX(opponents)[1]].groundY;
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                    effectY = opponents[sortByX(opponents)[0]].groundY;
                  }
                  effect.animation = 3;
                } else if (effect.animation == 3 && effect.isLastFrame()) {
                  effect.animation = 4;
                } else if (effect.animation == 4 && effectStep < 50) {
                  if (effectStep == 0) {
                    opponents[sortByX(opponents)[0]].frozen = true;
                  }
                  effectStep++;
                } else if (effect.animation == 4 && effectStep == 50) {
                  effect.animation = 5;
                  effectStep = 0;
                  for (byte i = 0; i < opponents.length; i++) {
                    opponents[i].frozen = false;
                  }
                } else if (effect.animation == 5 && effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  effect.frame = 0;
                }
                if (effect.animation == 4 && opponents[sortByX(opponents)[0]].type > 7) {
                  effectStep = 50;
                }
                break;
              case 6:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    effectY = opponents[sortByX(opponents)[1]].posY;
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                    effectY = opponents[sortByX(opponents)[0]].posY;
                  }
                  effect.animation = 6;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  effect.frame = 0;
                }
                break;
              case 7:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  effectX = allies[skillTarget].posX;
                  effectY = allies[skillTarget].posY;
                  effect.animation = 7;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  // Skill 7 hands over a fifth of this unit's morale: at 18 it gives 3 and keeps
                  // 15.
                  allies[skillTarget].morale += morale / 5;
                  morale -= morale / 5;
                  effect.frame = 0;
                }
                break;
              case 8:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  if (opponents[sortByX(opponents)[0]].charging) {
                    effectX = opponents[sortByX(opponents)[1]].posX;
                    effectY = opponents[sortByX(opponents)[1]].posY;
                  } else {
                    effectX = opponents[sortByX(opponents)[0]].posX;
                    effectY = opponents[sortByX(opponents)[0]].posY;
                  }
                  effect.animation = 8;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  effect.frame = 0;
                }
                break;
              case 9:
                if (state == 10 && isLastFrame()) {
                  effectActive = true;
                  // The group heal is drawn relative to the camera's left edge and lands 40
                  // percent of maxHealth on every living ally.
                  effectX = getWidth() / 2 + tileMap.cameraX;
                  effectY = allies[0].groundY;
                  effect.animation = 9;
                }
                if (effect.isLastFrame() && effectActive) {
                  effectActive = false;
                  for (byte i = 0; i < allies.length; i++) {
                    allies[i].healVisible = true;
                    allies[i].healAmount = allies[i].maxHealth * 40 / 100;
                    if (allies[i].health > 0) {
                      allies[i].health += allies[i].maxHealth * 40 / 100;
                    }
                  }
                  effect.frame = 0;
                }
                break;
              default:
                break;
            }
          }
          // Type 8 walks in, counts hits, and answers with two counterattacks: a grab once rage
          // passes rageLimit, and a ground wave after more than five hits taken while an opponent
          // is in reach.
          if (type == 8) {
            if (health > 0) {
              if (findNearby(opponents, attackRange) == -1 && !effectActive && (state == 0 || state == 1)) {
                posX -= speed + speedBonus;
                state = 1;
              }
              // hitCounter counts only when an opponent is also within attackRange; rageCounter
              // counts every hit. Both need a pending hit and a touching attacker.
              if (findAttacker(opponents) != -1 && findNearby(opponents, attackRange) != -1 && hitPending) {
                hitCounter++;
              }
              if (findAttacker(opponents) != -1 && hitPending) {
                rageCounter++;
              }
              // Rage begins when the counter passes rageLimit and an attack 4 reaches its last
              // frame.
              if (rageCounter > rageLimit && state == 4 && isLastFrame()) {
                raging = true;
              }
              if (raging) {
                // Each counterattack first backs off right for 10 frames in state 2, cancelling
                // any cast.
                if (phaseTimer++ < 10) {
                  posX += speed + speedBonus;
                  state = 2;
                  casting = false;
                  sequenceIndex = 0;
                } else {
                  if (state != 8 && state != 7 && !effectActive) {
                    state = 8;
                    frame = 0;
                  }
                  // Above 25 rage, the grab is abandoned and all counters reset.
                  if (rageCounter > 25) {
                    state = 0;
                    hitCounter = 0;
                    rageCounter = 0;
                    phaseTimer = 0;
                    raging = false;
                  }
                  // The grab seizes opponents[0]: it is frozen, put in state 3 and clipped, and
                  // GameCanvas.grabbing is raised. updateCarry then plays the hold through effect
                  // animation 1.
                  if (isLastFrame() && state != 0) {
                    effect.animation = 1;
                    effectX = opponents[0].posX - 14;
                    effectY = opponents[0].posY + 6;
                    GameCanvas.grabbing = true;
                    opponents[0].frozen = true;
                    opponents[0].state = 3;
                    opponents[0].clipped = true;
                    state = 0;
                    hitCounter = 0;
                    rageCounter = 0;
                    phaseTimer = 0;
                    effectActive = true;
                    raging = false;
                  }
                }
              }
              if (hitCounter > 5) {
                if (phaseTimer++ < 10) {
                  posX += speed + speedBonus;
                  state = 2;
                  casting = false;
                  sequenceIndex = 0;
                } else {
                  if (state != 8 && state != 7 && !effectActive) {
                    state = 7;
                    frame = 0;
                  }
                  // At the end of state 7, the ground wave starts 56 left of and 56 below the
                  // unit; updateCarry moves it from there.
                  if (isLastFrame() && state != 0) {
                    effect.animation = 0;
                    effectX = posX - 56;
                    effectY = posY + 56;
                    state = 0;
                    hitCounter = 0;
                    phaseTimer = 0;
                    effectActive = true;
                  }
                }
              }
              // Steps right once for each living opponent whose posX exceeds posX minus
              // attackRange, except during attack 8.
              for (byte i = 0; i < opponents.length; i++) {
                if (opponents[i] != null && !opponents[i].dead && opponents[i].health > 0
                    && opponents[i].posX > posX - attackRange && state != 8) {
                  posX += speed + speedBonus;
                }
              }
              if (!effectActive) {
                updateIdle(opponents, attackRange, tileMap);
              }
            } else {
              // Zero health marks types 8 to 11 dead at once; they have no dying state here.
              dead = true;
            }
          }
          if (type == 9) {
            if (health > 0) {
              updateRush(opponents, tileMap, allies);
            } else {
              dead = true;
            }
          }
          if (type == 10) {
            if (health > 0) {
              updateMovement(opponents, allies);
            } else {
              dead = true;
              // A dead type 10 is also parked at x 300.
              posX = 300;
            }
          }
          if (type == 11) {
            if (health > 0) {
              updateBombard(opponents, tileMap);
            } else {
              dead = true;
            }
          }
        } else {
          // Type 0 is moved by its state instead of by AI.
          updateMoveAction(opponents, tileMap);
        }
        // A queued state is written after the AI and movement, so it wins for this frame.
        updateActions();
        if (type < 3) {
          updateBuffs();
        }
      }
      if (hitEffect != null && hitEffectVisible) {
        hitEffect.update();
        // Hit sparks and impacts play once and hide on their last frame.
        if (hitEffect.isLastFrame()) {
          hitEffectVisible = false;
        }
      }
      if (impact != null && impactVisible) {
        impact.update();
        if (impact.isLastFrame()) {
          impactVisible = false;
        }
      }
      // Types 0 to 2 take no hits while frozen or while a special runs, except when opponents[0]
      // is type 8.
      if (type < 3 && frozen && opponents[0].type != 8
          || type < 3 && GameCanvas.specialType != 0 && opponents[0].type != 8) {
        return;
      }
      if (!isDead()) {
        takeHits(opponents, hitEffect, allies, tileMap);
      }
    }
    // Runs even for dead units, so their death states keep playing.
    if (type < 8) {
      checkDefeat(opponents);
    } else if (effectActive && type != 10) {
      // A frozen unit advances its effect here, because the main block above was skipped.
      if (frozen) {
        effect.update();
      }
      updateCarry(opponents);
    }
    // A frozen type 11 still lets its falling effects drop 8 pixels a frame until they are 30
    // below the opponent's ground.
    if (type == 11 && frozen) {
      if (effect.animation == 4 && effectActive) {
        effectY += 8;
        if (effectY > opponents[0].groundY + 30) {
          effectActive = false;
        }
      }
      if (effect.animation == 2 && effectActive && effect.isLastFrame()) {
        effect.animation = 3;
      }
      if (effect.animation == 3 && effectActive) {
        effectY += 8;
        if (effectY > opponents[0].groundY + 30) {
          effectActive = false;
          state = 0;
          hitCounter = 0;
        }
      }
    }
  }

  public final boolean isLastFrame() {
    // Most state changes wait for this, the final frame index of the current sequence.
    if (frame == getFrameCount() - 1) {
      return true;
    }
    return false;
  }

  /**
   * Appends the next combo state: successive calls queue 6, 7, 9 and 33, and then keep rewriting
   * slot 4 with 14. Calls made while casting are ignored.
   */
  public final void queueAction() {
    if (!casting) {
      if (actionQueue[0] == 0) {
        actionQueue[0] = 6;
      } else if (actionQueue[0] != 0 && actionQueue[1] == 0) {
        actionQueue[1] = 7;
      } else if (actionQueue[1] != 0 && actionQueue[2] == 0) {
        actionQueue[2] = 9;
      } else if (actionQueue[2] != 0 && actionQueue[3] == 0) {
        actionQueue[3] = 33;
      } else if (actionQueue[3] != 0) {
        actionQueue[4] = 14;
      }
    }
  }

  /**
   * Plays the action queue, then the skill sequence. A hit (state 3) empties the queue and returns
   * to state 0. Each queued state runs to its last frame before the next. An empty next slot ends
   * the combo, and the final slot is cleared first so a full queue also ends. Example: a queue of
   * 6, 7 plays 6, then 7, then resets.
   */
  private void updateActions() {
    if (actionQueue[queueIndex] != 0) {
      if (state == 3) {
        for (byte i = 0; i < actionQueue.length; i++) {
          actionQueue[i] = 0;
        }
        state = 0;
        queueIndex = 0;
      }
      state = actionQueue[queueIndex];
      if (isLastFrame()) {
        if (queueIndex == actionQueue.length - 1) {
          actionQueue[queueIndex] = 0;
        }
        if (queueIndex < actionQueue.length - 1) {
          queueIndex++;
        }
        if (actionQueue[queueIndex] == 0) {
          for (byte i = 0; i < actionQueue.length; i++) {
            actionQueue[i] = 0;
          }
          state = 0;
          queueIndex = 0;
        }
      }
    }
    switch (type) {
      case 0:
      case 1:
      case 2:
        // Types 0 to 2 play the sequence row of their current skill; type 8 plays its fixed
        // three-state attack.
        playSequence(sequences[skill]);
        return;
      case 8:
        playSequence(attackSequence);
        break;
      default:
        break;
    }
  }

  /**
   * Steps through a skill's states while casting with no combo queued. An idle, walking or backing
   * state starts the current entry, and each last frame advances to the next. After the final
   * entry casting stops; a type 0 that ends above ground goes to state 17 and falls. Being hit in
   * state 3 cancels the cast.
   */
  private void playSequence(byte[] sequence) {
    if (casting && state == 3) {
      casting = false;
      sequenceIndex = 0;
    }
    if (casting && actionQueue[0] == 0) {
      if (state == 0 || state == 1 || state == 2) {
        state = sequence[sequenceIndex];
        return;
      }
      if (isLastFrame()) {
        if (sequenceIndex < sequence.length - 1) {
          sequenceIndex++;
          state = sequence[sequenceIndex];
          return;
        }
        // Ending in the air sets falling, which updateKnockback then resolves by dropping the
        // unit.
        if (posY < groundY) {
          falling = true;
        }
        casting = false;
        sequenceIndex = 0;
        if (type == 0 && falling) {
          state = 17;
          return;
        }
        state = 0;
      }
    }
  }

  /**
   * Moves the effect of a unit of type 8 or above after its routine launched it.
   */
  private void updateCarry(Unit[] opponents) {
    // Animation 0 is a wave that replays 30 pixels further left each time it ends, until it is no
    // more than 116 pixels ahead of posX; starting at posX-56, that gives three plays. Units other
    // than type 8 shake the screen from frame 4.
    if (effect.animation == 0) {
      if (effect.frame > 3) {
        if (type == 8) {
          effectY -= 16;
        } else {
          shaking = true;
          shakeMode = 0;
        }
      }
      if (effect.frame > 11 && type == 8) {
        effectY -= 16;
      }
      if (effect.isLastFrame() && effectX > posX - 56 - 60) {
        if (type == 8) {
          effectY = posY + 56;
        }
        effectX -= 30;
        effect.frame = 0;
        return;
      }
      if (effect.isLastFrame()) {
        effectActive = false;
        effect.frame = 0;
        if (type == 11) {
          attackTimer = 0;
        }
      }
    } else if (effect.animation == 1 && type == 8) {
      // Animation 1 is type 8's hold on opponents[0]. It tracks the victim for 30 frames and lifts
      // it 40 draw pixels over frames 4 and 5. It pauses the game from frame 7 to 30, then
      // unfreezes the victim and starts its knockback 9 after moving it 60 down.
      if (effect.frame < 30) {
        effectX = opponents[0].posX - 14;
        effectY = opponents[0].posY + 6;
      }
      if (effect.frame < 3 && opponents[0].posY != opponents[0].groundY) {
        opponents[0].posY = opponents[0].groundY;
      }
      if (effect.frame > 3 && effect.frame < 6) {
        opponents[0].liftOffset += 20;
      }
      if (effect.frame == 7) {
        opponents[0].liftOffset = 0;
        GameCanvas.paused = true;
      }
      if (effect.frame == 30) {
        GameCanvas.paused = false;
        opponents[0].frozen = false;
        opponents[0].knockback = true;
        opponents[0].knockbackType = 9;
        opponents[0].posY += 60;
      }
      if (effect.isLastFrame()) {
        GameCanvas.grabbing = false;
        effectActive = false;
        effect.frame = 0;
        clipped = false;
      }
    }
  }

  /**
   * Type 8's attack cadence. In states 0 or 1 it attacks (state 4) when rage is over the limit.
   * Otherwise, with an opponent in range, it starts its attack sequence once the post-incremented
   * timer equals attackDelay, so the timer only counts while someone is in range. Finished attacks
   * return to 0.
   */
  private void updateIdle(Unit[] opponents, int range, TileMap tileMap) {
    if (state == 0 || state == 1) {
      if (rageCounter > rageLimit) {
        state = 4;
      } else if (findNearby(opponents, range) != -1 && attackTimer++ == attackDelay && !casting) {
        casting = true;
      }
    }
    if (attackTimer > attackDelay) {
      attackTimer = 0;
    }
    if (isLastFrame() && !casting && (state == 4 || state == 5)) {
      state = 0;
    }
  }

  /**
   * Type 9 routine: periodic and hit-triggered blasts, a falling effect after state 7, and a
   * charge cycle. The cycle leaves the screen, revives allies 1 and 2 at the right edge, and
   * circles opponents[0] until both helpers fall.
   */
  private void updateRush(Unit[] opponents, TileMap tileMap, Unit[] allies) {
    if (!effectActive && state == 0) {
      idleTimer++;
    }
    // After more than 100 idle frames, a blast (effect animation 0) starts 40 left of the unit.
    if (idleTimer > 100) {
      idleTimer = 0;
      if (state == 0 && state != 5 && !effectActive) {
        state = 5;
        effectActive = true;
        effect.animation = 0;
        effectX = posX - 40;
        effectY = posY;
      }
      return;
    }
    if (findAttacker(opponents) != -1 && hitPending && !charging) {
      hitCounter++;
    }
    // More than five hits force state 5 and fire a blast on its last frame; the rest of the
    // routine waits meanwhile.
    if (hitCounter > 5) {
      if (state != 5 && !effectActive) {
        state = 5;
      }
      if (state == 5 && isLastFrame()) {
        effectActive = true;
        effect.animation = 0;
        effectX = posX - 40;
        effectY = posY;
        hitCounter = 0;
      }
      return;
    }
    if (state == 7) {
      phaseTimer++;
    }
    // After more than 40 frames in state 7, an effect drops from y 50 at 10 pixels a frame and
    // bursts once past y 150.
    if (phaseTimer > 40 && !effectActive) {
      effectActive = true;
      effect.animation = 1;
      effectX = posX;
      effectY = 50;
      phaseTimer = 0;
    }
    if (effectActive && effect.animation != 0) {
      if (effect.animation == 1 && effect.isLastFrame()) {
        effect.animation = 2;
      }
      if (effect.animation == 2) {
        effectY += 10;
      }
      if (effectY > 150) {
        effect.animation = 3;
      }
      if (effect.animation == 3 && effect.isLastFrame()) {
        effectActive = false;
      }
    }
    if (findAttacker(opponents) != -1 && hitPending && !charging) {
      rageCounter++;
    }
    // charge phase: leave the screen, bring in helpers, then come back
    if (rageCounter > rageLimit - 10) {
      charging = true;
      if (state < 6) {
        posX += 10;
        if (posX > 480) {
          state = 6;
        }
      } else if (state == 6) {
        posX -= 10;
        // Returning left past opponents[0] and both helpers revives the helpers at x 480 and 490
        // with full health.
        if (posX < opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX) {
          state = 7;
          allies[1].dead = false;
          allies[1].posX = 480;
          allies[1].health = allies[1].maxHealth;
          allies[2].dead = false;
          allies[2].posX = 490;
          allies[2].health = allies[2].maxHealth;
        }
      } else if (state == 7) {
        // While circling, it turns left (state 9) when more than 60 right of opponents[0] and
        // right (state 10) when more than 50 left of it. With both helpers down it leaves right
        // (state 8), and the cycle resets at x 480.
        if (posX > opponents[0].posX + 60) {
          state = 9;
        }
        if (posX < opponents[0].posX - 50) {
          state = 10;
        }
        if (allies[1].health <= 0 && allies[2].health <= 0) {
          state = 8;
        }
      } else if (state == 8) {
        posX += 10;
        if (posX > 480) {
          state = 0;
          posX = 480;
          rageCounter = 0;
          charging = false;
        }
      } else if (state == 9) {
        posX -= 10;
        if (posX < opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX) {
          state = 7;
        }
      } else if (state == 10) {
        posX += 10;
        if (posX > opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX || posX > 450) {
          state = 7;
        }
      }
      return;
    }
    if (state != 6 && state != 7) {
      // Outside the charge, it attacks once the post-incremented timer equals attackDelay while an
      // opponent is in range, and an idle unit drifts left until x 410.
      if (findNearby(opponents, attackRange) != -1 && attackTimer++ == attackDelay) {
        state = 4;
        attackTimer = 0;
      }
      if (isLastFrame() && !casting && (state == 4 || state == 5)) {
        state = 0;
        attackTimer = 0;
      }
      if (state == 0 && posX > 410) {
        posX -= 10;
      }
    }
  }

  /**
   * Type 10 routine for a pair in slots 0 and 1 that read and write each other through allies[0]
   * and allies[1]. Hits charge a sweep and a bombing run. Movement runs in phases: wander, wind
   * up, descend below the opponent's ground, hold, rise. Slot 0 drifts between x 20 and 70, slot 1
   * between 130 and 180.
   */
  private void updateMovement(Unit[] opponents, Unit[] allies) {
    if (findAttacker(opponents) != -1 && hitPending && !charging && !effectActive) {
      hitCounter++;
    }
    // After more than three wind-ups, a sweep starts from x 112, y 68 and cancels the partner's
    // sweep, so only one runs.
    if (!effectActive && rageCounter > 3) {
      effectActive = true;
      effect.animation = 0;
      effectX = 112;
      effectY = 68;
    }
    if (slot == 0) {
      if (rageCounter > 3) {
        allies[1].rageCounter = 0;
        allies[1].effectActive = false;
      }
    } else if (rageCounter > 3) {
      allies[0].rageCounter = 0;
      allies[0].effectActive = false;
    }
    if (phase == 0) {
      // Ten hits send both units outward, copy the count to both and flicker
      // GameCanvas.effectMode. Once both are in place (or the partner is dead), both enter phase 1
      // with bombReady.
      if (hitCounter >= 10 && !effectActive) {
        allies[1].hitCounter = hitCounter;
        allies[0].hitCounter = hitCounter;
        firstDirection = 2;
        secondDirection = 1;
        if (phaseTimer % 2 == 0) {
          GameCanvas.effectMode = 2;
        } else {
          GameCanvas.effectMode = 0;
        }
        phaseTimer++;
        if (phaseTimer > 2) {
          phaseTimer = 0;
        }
        if (slot == 0 && posX >= 70 && (allies[1].dead || allies[1].posX <= 130 && allies[1].phase == 0)) {
          phase = 1;
          allies[1].phase = 1;
          bombReady = true;
        }
        if (slot == 1 && posX <= 130 && (allies[0].dead || allies[0].posX >= 70 && allies[0].phase == 0)) {
          phase = 1;
          allies[0].phase = 1;
          bombReady = true;
        }
      } else {
        // Otherwise a new random drift is picked every 11 frames, and a pass starts once the timer
        // passes attackDelay.
        phaseTimer++;
        if (phaseTimer > 10) {
          firstDirection = (byte) randomRange(0, 2);
          secondDirection = (byte) randomRange(0, 2);
          phaseTimer = 0;
        }
        if (attackTimer++ > attackDelay && !effectActive) {
          phase = 1;
          attackTimer = 0;
          phaseTimer = 0;
        }
      }
    } else if (phase == 1) {
      // Phase 1 winds up for 10 frames, then counts one wind-up in rageCounter.
      state = 1;
      phaseTimer++;
      if (phaseTimer > 10) {
        phase = 2;
        phaseTimer = 0;
        rageCounter++;
      }
    } else if (phase == 2) {
      // Phase 2 descends 10 pixels a frame until 15 below the opponent's ground. It then holds
      // state 3 for 30 frames, shaking the screen once and releasing the bombs if they are ready.
      if (posY > opponents[0].groundY + 15) {
        state = 3;
        phaseTimer++;
        if (phaseTimer == 1) {
          shaking = true;
          shakeMode = 0;
        }
        if (hitCounter >= 10 && bombReady && !effectActive) {
          effectActive = true;
          effect.animation = 3;
          effectX = 200;
          effectY = 30;
          hitCounter = 0;
        }
        if (phaseTimer > 30) {
          phaseTimer = 0;
          phase = 3;
        }
      } else {
        state = 2;
        posY += 10;
      }
    } else if (phase == 3) {
      state = 0;
      posY -= 10;
      if (posY <= groundY) {
        phase = 0;
      }
    }
    if (effectActive) {
      // Bombs fall 20 pixels a frame and explode at the ground. Each explosion respawns the bomb
      // 40 pixels left at y 30 while effectX is above 20, so a run from 200 hits 200, 160, 120,
      // 80, 40 and 0, and then both partners reset.
      if (effect.animation == 3) {
        effectY += 20;
        if (effectY > opponents[0].groundY) {
          effect.animation = 4;
          effect.frame = 0;
        }
      }
      if (effect.animation == 4 && effect.isLastFrame()) {
        if (effectX > 20) {
          effectX -= 40;
          effect.animation = 3;
          effectY = 30;
        } else {
          effectActive = false;
          bombReady = false;
          hitCounter = 0;
          if (slot == 0) {
            allies[1].bombReady = false;
            allies[1].hitCounter = 0;
            allies[1].effectActive = false;
          } else {
            allies[0].bombReady = false;
            allies[0].hitCounter = 0;
            allies[0].effectActive = false;
          }
        }
      }
      // The sweep moves right until past 240, lands on the opponent's ground and runs left until
      // off screen, then clears both partners' rage.
      if (effect.animation == 0) {
        effectX += 10;
        if (effectX > 240) {
          effect.animation = 1;
          effectY = opponents[0].groundY;
          effect.frame = 0;
        }
        GameCanvas.effectMode = 10;
      }
      if (effect.animation == 1) {
        GameCanvas.effectMode = 0;
        effectX -= 10;
        if (effect.isLastFrame()) {
          effect.animation = 2;
        }
      }
      if (effect.animation == 2) {
        effectX -= 10;
        if (effectX < 0) {
          effectActive = false;
          rageCounter = 0;
          if (slot == 0) {
            allies[1].rageCounter = 0;
            allies[1].effectActive = false;
          } else {
            allies[0].rageCounter = 0;
            allies[0].effectActive = false;
          }
        }
      }
    }
    // Drifts 2 pixels a frame within each slot's band.
    if (slot == 0) {
      switch (firstDirection) {
        case 1:
          if (posX > 20) {
            posX -= 2;
          }
          return;
        case 2:
          if (posX < 70) {
            posX += 2;
          }
          return;
        default:
          break;
      }
      return;
    }
    switch (secondDirection) {
      case 1:
        if (posX > 130) {
          posX -= 2;
        }
        break;
      case 2:
        if (posX < 180) {
          posX += 2;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Type 11 routine: a wave attack when the timer passes attackDelay (moved by updateCarry),
   * random falling shots while the timer refills, and a heavy drop after more than 10 hits.
   */
  private void updateBombard(Unit[] opponents, TileMap tileMap) {
    if (attackTimer++ > attackDelay && !effectActive) {
      effectActive = true;
      effect.animation = 0;
      effectX = posX - 40;
      effectY = posY;
    }
    if (attackTimer < attackDelay && !effectActive && hitCounter < 10 && rageCounter < 7) {
      effectActive = true;
      effect.animation = 4;
      // The shot x is posX minus a random multiple of 10, bounded by the screen width less the
      // unit's width.
      effectX = posX - 10 * randomRange(1, (GameCanvas.screenWidth - getWidth()) / 10);
      effectY = 0;
    }
    if (findAttacker(opponents) != -1 && hitPending && !charging) {
      hitCounter++;
    }
    // rageCounter counts hits taken while an opponent is in reach; shots stop once it reaches 7 or
    // hitCounter reaches 10.
    if (findAttacker(opponents) != -1 && findNearby(opponents, attackRange) != -1 && hitPending) {
      rageCounter++;
    }
    if (hitCounter > 10 && !effectActive) {
      effectActive = true;
      effect.animation = 2;
      effectX = posX - 40;
      effectY = posY - 60;
      state = 2;
    }
    if (effect.animation == 1 && effectActive && effect.isLastFrame()) {
      effectActive = false;
      rageCounter = 0;
    }
    if (effect.animation == 4 && effectActive) {
      effectY += 8;
      if (effectY > opponents[0].groundY + 30) {
        effectActive = false;
      }
    }
    if (effect.animation == 2 && effectActive && effect.isLastFrame()) {
      effect.animation = 3;
    }
    if (effect.animation == 3 && effectActive) {
      effectY += 8;
      if (effectY > opponents[0].groundY + 30) {
        effectActive = false;
        state = 0;
        hitCounter = 0;
      }
    }
  }

  // direction 0 pushes to the right, 1 to the left
  private void updateKnockback(int direction, TileMap tileMap) {
    // Each knockbackType is a scripted motion run one step per frame until its end condition
    // clears knockback; several end by starting a screen shake or a recoil.
    if (knockback) {
      switch (knockbackType) {
        case 0:
          // Type 0 rises 18 pixels a frame until 80 above ground; gravity below brings it back.
          if (posY > groundY - 80) {
            posY -= 18;
            break;
          }
          knockback = false;
          break;
        case 1: {
          // Type 1 slams 16 sideways and 30 down per frame. Past the ground (44 deeper for type 6)
          // it snaps back and bounces as type 3. Types 3 to 6 are kept left of 480 minus their
          // width.
          int extra = 0;
          if (type == 6) {
            extra = 44;
          }
          if (direction == 0) {
            posX += 16;
          } else {
            posX -= 16;
          }
          posY += 30;
          if (posY > groundY + extra) {
            posY = groundY;
            knockbackType = 3;
            shaking = true;
            shakeMode = 0;
          }
          if (type > 2 && type < 7 && posX + 16 > 480 - getWidth()) {
            posX = 480 - getWidth();
          }
          break;
        }
        case 2:
          // Type 2 pushes 30 pixels a frame until the unit reaches the edge of the view, then
          // shakes the screen horizontally.
          if (direction == 0 && posX - tileMap.cameraX >= GameCanvas.screenWidth - getWidth()
              || direction == 1 && posX - tileMap.cameraX <= 0) {
            shaking = true;
            shakeMode = 1;
            knockback = false;
            break;
          }
          if (direction == 0) {
            posX += 30;
            break;
          }
          posX -= 30;
          break;
        case 3:
          // Type 3 is a four-frame bounce, up 15 then down 15, drifting 3 and then 5. It ends
          // after the fourth step with a shake and 6 frames of recoil.
          knockbackStep++;
          if (knockbackStep % 2 == 1) {
            posY -= 15;
            if (direction == 0) {
              posX += 3;
            } else {
              posX -= 3;
            }
            state = 6;
            GameCanvas.shakeY = -1;
          } else {
            GameCanvas.shakeY = 0;
            posY += 15;
            if (direction == 0) {
              posX += 5;
            } else {
              posX -= 5;
            }
            state = 7;
          }
          if (knockbackStep > 3) {
            knockbackStep = 0;
            knockback = false;
            shaking = true;
            shakeMode = 0;
            recoilTimer = 6;
          }
          break;
        case 4:
          if (posY > groundY - 80) {
            posY -= 16;
            break;
          }
          knockback = false;
          shaking = true;
          shakeMode = 0;
          break;
        case 5:
          // Type 5 drives 35 forward and 30 down per frame until 30 below ground, then climbs back
          // 6 a frame.
          if (posY < groundY + 30 && knockbackStep == 0) {
            posX += 35;
            posY += 30;
            state = 3;
            break;
          }
          knockbackStep = 1;
          state = 1;
          posY -= 6;
          if (posY <= groundY) {
            posY = groundY;
            state = 0;
            knockback = false;
            knockbackStep = 0;
          }
          break;
        case 6:
          // Type 6 hops 10 up and 10 right for three frames until 30 above ground, then drops 10 a
          // frame while moving 15 left, then lands 20 right, for a net shift of 5 pixels right.
          if (posY > groundY - 30 && knockbackStep == 0) {
            posY -= 10;
            posX += 10;
            break;
          }
          knockbackStep = 1;
          if (posY < groundY) {
            posY += 10;
            posX -= 15;
            state = 4;
            break;
          }
          state = 0;
          posX += 20;
          knockback = false;
          knockbackStep = 0;
          break;
        case 7:
          // Type 7 lasts three frames, drifting 5 right each frame for types 3 and up.
          if (type > 2) {
            posX += 5;
          }
          if (knockbackStep++ > 1) {
            knockback = false;
            knockbackStep = 0;
          }
          break;
        case 8:
          // Type 8 slides 40 left for three frames.
          state = 2;
          posX -= 40;
          if (knockbackStep++ > 1) {
            knockback = false;
            knockbackStep = 0;
            state = 0;
          }
          break;
        case 9:
          // Type 9 throws the unit up 30 a frame until 80 above ground, then drops it 30 a frame;
          // landing ends with recoil and a shake.
          if (knockbackStep == 0 && posY > groundY - 80) {
            posY -= 30;
            state = 30;
          } else {
            knockbackStep = 1;
          }
          if (knockbackStep == 1) {
            state = 29;
            if (posY < groundY) {
              posY += 30;
              if (posY >= groundY) {
                posY = groundY;
              }
            }
            if (posY == groundY) {
              recoilTimer = 6;
              knockback = false;
              shaking = true;
              shakeMode = 0;
              knockbackStep = 0;
            }
          }
          break;
        case 10:
          // Type 10 moves only types 0 to 2, flinging them 20 left and 40 up per frame until posY
          // is under 20.
          if (type < 3) {
            posX -= 20;
            posY -= 40;
            state = 3;
            if (posY < 20) {
              knockback = false;
            }
          }
          break;
        default:
          break;
      }
    }
    if (!frozen) {
      // Gravity for types 3 and up: with no knockback running and at sequence index 0, after
      // airDelay airborne frames they fall 20 a frame and land with 6 frames of recoil.
      if (!knockback && type > 2 && sequenceIndex == 0 && posY < groundY && airTimer++ > airDelay) {
        posY += 20;
        state = 6;
        if (posY >= groundY) {
          posY = groundY;
          state = 7;
          recoilTimer = 6;
        }
      }
      if (posY >= groundY) {
        airTimer = 0;
      }
      // Types 0 to 2 fall only when a sequence ended in the air, or when type 0 is hit in the air.
      if (falling || type == 0 && posY < groundY && state == 3) {
        posY += 20;
        if (posY > groundY) {
          posY = groundY;
          falling = false;
          state = 0;
        }
      }
    }
  }

  /**
   * Turns the attacker's type and state into a knockback on this unit, once per hit. For type 0
   * attackers, states 10 and 32 push (2); 11, 15, 20 and 14 raise (0 or 4); 12 slams (1); 8 nudges
   * (7) after its second frame; and 6 only moves type 6. A raging type 8 attack pushes, and a type
   * 11 effect in animation 1 applies motion 10.
   */
  private void reactTo(Unit unit) {
    if (reactPending) {
      switch (unit.type) {
        case 0:
          switch (unit.state) {
            case 6:
              if (type == 6) {
                knockback = true;
                knockbackType = 5;
              }
              reactPending = false;
              break;
            case 8:
              if (frame > 1) {
                knockback = true;
                knockbackType = 7;
                reactPending = false;
              }
              break;
            case 10:
            case 32:
              knockback = true;
              knockbackType = 2;
              reactPending = false;
              break;
            case 11:
            case 15:
            case 20:
              knockback = true;
              knockbackType = 0;
              if (type > 2) {
                state = 6;
              }
              reactPending = false;
              break;
            case 12:
              knockback = true;
              knockbackType = 1;
              if (type > 2) {
                state = 7;
              }
              reactPending = false;
              break;
            case 14:
              knockback = true;
              if (type == 6) {
                knockbackType = 0;
              } else {
                knockbackType = 4;
              }
              if (type > 2) {
                state = 6;
              }
              reactPending = false;
              break;
            default:
              break;
          }
          break;
        case 8:
          if (unit.state == 4 && unit.frame > 2 && unit.rageCounter > unit.rageLimit) {
            knockback = true;
            knockbackType = 2;
            reactPending = false;
          }
          break;
        case 11:
          if (unit.effect.animation == 1) {
            knockback = true;
            knockbackType = 10;
            reactPending = false;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Returns the first living opponent with an active hitbox (box 1 wider than 5, or any type 1 or
   * 4) in a state other than 0 or 17 whose box 1 touches this unit's box 2. Type 4 in state 8
   * frame 5, and type 1 in states 6, 7 or 9 frame 1, also count without contact when aimed here.
   * Returns -1 if none.
   */
  private byte findAttacker(Unit[] units) {
    for (byte i = 0; i < units.length; i++) {
      if (units[i] != null && !units[i].dead
         && units[i].health > 0
         && (units[i].collisionWidth(1) > 5
             || units[i].type == 4
             || units[i].type == 1)
         && units[i].state != 0
         && units[i].state != 17) {
        if (!intersects(collisionX(2), collisionY(2), collisionWidth(2), collisionHeight(2),
              units[i].collisionX(1), units[i].collisionY(1),
              units[i].collisionWidth(1), units[i].collisionHeight(1))) {
          Unit other = units[i];
          if (!(other.type == 4 && other.state == 8 && other.frame == 5 && type == other.targetIndex
              || other.type == 1 && other.state == 6 && other.frame == 1 && slot == other.targetIndex
              || other.type == 1 && other.state == 7 && other.frame == 1 && slot == other.targetIndex
              || other.type == 1 && other.state == 9 && other.frame == 1 && slot == other.targetIndex)) {
            continue;
          }
        }
        return i;
      }
    }
    return -1;
  }

  /**
   * Same search for opponents' active effect sprites: the effect's box 1 must be wider than 5 and
   * overlap this unit's box 2.
   */
  private byte findEffectAttacker(Unit[] units) {
    for (byte i = 0; i < units.length; i++) {
      if (units[i] != null && !units[i].dead
         && units[i].health > 0 && units[i].effectActive
         && units[i].effect != null
         && units[i].effect.getCollisionBoxCount() > 0
         && units[i].effect.collisionWidth(1) > 5
         && intersects(collisionX(2), collisionY(2), collisionWidth(2), collisionHeight(2),
              units[i].effect.collisionX(1), units[i].effect.collisionY(1),
              units[i].effect.collisionWidth(1), units[i].effect.collisionHeight(1))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns -1 when all ten numbers are still on screen, in which case the hit shows no number.
   */
  private byte findFreeSlot() {
    for (byte i = 0; i < damagePopups.length; i++) {
      if (damagePopups[i][0] == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Resolves one frame of incoming attacks: arms hitPending, and applies damage with a popup and
   * reaction when a hit is pending and contact exists. It then runs recoil, knockback, screen
   * shake and the map-edge clamp, in that order, so a new hit's knockback starts on the same
   * frame.
   */
  private void takeHits(Unit[] opponents, Pickup hitEffect, Unit[] allies,
             TileMap tileMap) {
    // Arms hitPending when an opponent is on frame 1 of a state other than 0, 1 or 3, or when any
    // opponent's effect overlaps this unit.
    for (byte i = 0; i < opponents.length; i++) {
      if (opponents[i] != null && !opponents[i].dead
         && opponents[i].health > 0
         && (opponents[i].frame == 1
           && opponents[i].state != 0
           && opponents[i].state != 1
           && opponents[i].state != 3
           || opponents[i].effectActive
              && opponents[i].effect != null
              && findEffectAttacker(opponents) != -1)) {
        hitPending = true;
      }
    }
    byte attacker;
    if ((attacker = findAttacker(opponents)) != -1
       || findEffectAttacker(opponents) != -1) {
      if (hitPending) {
        byte source = 0;
        // An effect hit takes precedence over a body hit when both occur.
        if (attacker != -1) {
          source = attacker;
        }
        if (findEffectAttacker(opponents) != -1) {
          source = findEffectAttacker(opponents);
        }
        // Damage is rolled from getDamageRange, and a 1 to 100 roll decides whether it is
        // critical, in which case computeDamage replaces the rolled amount.
        damage = randomRange(getDamageRange(opponents[source])[0], getDamageRange(opponents[source])[1]);
        hitRoll = (byte) randomRange(1, 100);
        health -= computeDamage(damage, hitRoll, opponents[source]);
        // A damaging hit on types 3 and up restarts GameCanvas.animTimer at 30 when it has run
        // below 28.
        if (type > 2
           && GameCanvas.animTimer < 28
           && computeDamage(damage, hitRoll, opponents[source]) != 0) {
          GameCanvas.animTimer = 30;
        }
        airTimer = 0;
        airDelay = 4;
        // The value is written before the kind, so both findFreeSlot calls pick the same slot,
        // which is still free.
        if (findFreeSlot() != -1) {
          damageValues[findFreeSlot()] = computeDamage(damage, hitRoll, opponents[source]);
        }
        if (findFreeSlot() != -1) {
          if (isCritical(hitRoll, opponents[source])) {
            damagePopups[findFreeSlot()][0] = 2;
          } else {
            damagePopups[findFreeSlot()][0] = 1;
          }
        }
        // An airborne unit hit by a non-casting type 0 is pushed with knockback 2; a casting one
        // instead keeps it airborne for 6 frames.
        if (posY < groundY && attacker != -1 && opponents[attacker].type == 0) {
          if (!opponents[attacker].casting) {
            knockback = true;
            knockbackType = 2;
            reactPending = false;
          } else {
            airDelay = 6;
          }
        }
        hitPending = false;
        impactVisible = true;
        reactPending = true;
        if (type < 8) {
          if (!casting) {
            state = 3;
          }
          // Types below 8 enter hit state 3 unless casting, or state 6 when hit off the ground.
          if (posY != groundY) {
            state = 6;
          }
        }
        if (attacker != -1 && type > 2 && opponents[attacker].type == 0) {
          // The spark animation follows the type 0 attacker's state: 0, 1 or 2.
          hitEffectVisible = true;
          if (hitEffect != null) {
            switch (opponents[findAttacker(opponents)].state) {
              case 6:
              case 9:
              case 13:
              case 16:
                hitEffect.animation = 0;
                break;
              case 7:
              case 10:
              case 11:
              case 12:
              case 14:
                hitEffect.animation = 1;
                break;
              case 8:
                hitEffect.animation = 2;
                break;
              default:
                break;
            }
          }
        }
      }
      // Contact alone, even without a pending hit, sets the recoil and the one-pixel wobble.
      if (type < 8) {
        recoilTimer = 4;
      }
      jitter++;
      if (jitter > 9) {
        jitter = 0;
      }
      if (!frozen) {
        if (jitter % 2 == 0) {
          posX++;
        } else {
          posX--;
        }
      }
    }
    if (attacker != -1 && type < 8) {
      reactTo(opponents[attacker]);
    } else if (findEffectAttacker(opponents) != -1
          && opponents[0].type == 11
          && opponents[0].effect.animation == 1) {
      reactTo(opponents[0]);
    }
    // Recoil ticks on the ground (always for type 6), showing state 3 and returning to 0 when it
    // runs out.
    if (posY == groundY || type == 6) {
      if (recoilTimer > 0) {
        recoilTimer--;
        if (state == 0) {
          state = 3;
        }
        if (recoilTimer == 0) {
          state = 0;
        }
      }
    }
    // Types 3 and up are knocked right; types 0 to 2 are knocked left.
    if (type > 2) {
      updateKnockback(0, tileMap);
    } else {
      updateKnockback(1, tileMap);
    }
    // Mode 0 shakes vertically for 7 frames once the unit is grounded (type 10 at any height);
    // mode 1 shakes horizontally.
    if (shaking) {
      if (shakeMode == 0) {
        if (posY == groundY || type == 10) {
          shakeStep++;
          if (shakeStep % 2 == 0) {
            GameCanvas.shakeY = -1;
          } else {
            GameCanvas.shakeY = 0;
          }
          if (shakeStep > 6) {
            shakeStep = 0;
            shaking = false;
          }
        }
      } else {
        shakeStep++;
        if (shakeStep % 2 == 0) {
          GameCanvas.shakeX = -1;
        } else {
          GameCanvas.shakeX = 0;
        }
        if (shakeStep > 6) {
          shakeStep = 0;
          shaking = false;
        }
      }
    }
    // Except for types 9 and 10, a unit's centre is clamped to the map's right edge at mapCols
    // times 16.
    if (type != 9 && type != 10 && posX + getWidth() / 2 > tileMap.mapCols << 4) {
      posX = (tileMap.mapCols << 4) - getWidth() / 2;
    }
  }

  // range 0 means touching; otherwise the horizontal distance in front of the unit
  private byte findNearby(Unit[] units, int range) {
    // Range 0 needs box 2 overlap. Otherwise the test is one-sided: types 3 and up match any
    // opponent whose right edge is past posX minus range, including ones already to their right;
    // types 0 to 2 match any opponent whose posX is before posX plus range plus their own box
    // width. Opponents must be alive with box 2 wider than 5.
    for (byte i = 0; i < units.length; i++) {
      if (units[i] != null && !units[i].dead
         && units[i].health > 0) {
        if (range == 0) {
          if (units[i].collisionWidth(2) > 5
             && intersects(collisionX(2), collisionY(2), collisionWidth(2), collisionHeight(2),
               units[i].collisionX(2) + range,
               units[i].collisionY(2), units[i].collisionWidth(2),
               units[i].collisionHeight(2))) {
            return i;
          }
        } else if (units[i].collisionWidth(2) > 5
             && (type > 2
               && units[i].posX + units[i].collisionWidth(2) > posX - range
             || type <= 2
              && units[i].posX < posX + range + collisionWidth(2))) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Uses the same test as findNearby's non-zero case; type 4 uses the count to pick the last of
   * the sorted opponents in reach.
   */
  private byte countNearby(Unit[] units, int range) {
    byte count = 0;
    for (byte i = 0; i < units.length; i++) {
      if (units[i] != null && !units[i].dead
         && units[i].health > 0
         && units[i].collisionWidth(2) > 5
         && (type > 2
           && units[i].posX + units[i].collisionWidth(2) > posX - range
           || type <= 2
            && units[i].posX < posX + range + collisionWidth(2))) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns opponent indices with the nearest first for this side: ascending posX for types 0 to 2
   * and descending for the rest, by swapping the best remaining entry into each position. Example
   * for type 0 with posX 50, 20, 80: order 1, 0, 2. Null entries keep position 0 and index 0.
   */
  private byte[] sortByX(Unit[] units) {
    int[] positions = new int[units.length];
    byte[] order = new byte[units.length];
    for (byte i = 0; i < units.length; i++) {
      if (units[i] != null) {
        positions[i] = units[i].posX;
        order[i] = i;
      }
    }
    for (byte i = 0; i < units.length - 1; i++) {
      for (byte j = i; j < units.length - 1; j++) {
        if (units[i] != null
           && (type < 3 && positions[i] > positions[j + 1]
             || type > 2 && positions[i] < positions[j + 1])) {
          int position = positions[j + 1];
          positions[j + 1] = positions[i];
          positions[i] = position;
          byte index = order[j + 1];
          order[j + 1] = order[i];
          order[i] = index;
        }
      }
    }
    return order;
  }

  /**
   * Index of the living opponent furthest along: largest posX for types 3 and up, smallest for
   * types 0 to 2. Index 0 is the fallback, and its position is the starting bar even when it is
   * dead.
   */
  private byte findFurthest(Unit[] units) {
    if (units != null) {
      int furthest = units[0].posX;
      byte index = 0;
      for (byte i = 0; i < units.length; i++) {
        if (units[i] != null && !units[i].dead
           && units[i].health > 0
           && (type > 2 && units[i].posX > furthest
             || type <= 2 && units[i].posX < furthest)) {
          furthest = units[i].posX;
          index = i;
        }
      }
      return index;
    }
    return 0;
  }

  /**
   * Moves type 0 by its state and tells the tile map how to scroll: moveState 40 scrolls with a
   * forward move past mid-screen, 30 with a backward move before it, and 0 holds. tileMap.move
   * then receives the current speed.
   */
  private void updateMoveAction(Unit[] opponents, TileMap tileMap) {
    if (state > 2) {
      tileMap.moveState = 0;
    }
    switch (state) {
      case 0:
        tileMap.moveState = 0;
        break;
      case 1:
        speedBonus = 0;
        if (findNearby(opponents, 0) == -1 && posX < opponents[findFurthest(opponents)].posX
           || opponents[findFurthest(opponents)].type == 9
           || opponents[findFurthest(opponents)].type == 10) {
          // Before the unit's centre reaches mid-screen only the unit moves; beyond it the map
          // scrolls too. Walking stops on contact or past the furthest opponent, except when the
          // furthest is type 9 or 10.
          if (posX + getWidth() / 2 - tileMap.cameraX < GameCanvas.screenWidth / 2) {
            posX += speed + speedBonus;
            break;
          }
          posX += speed + speedBonus;
          tileMap.moveState = 40;
          break;
        }
        tileMap.moveState = 0;
        break;
      case 2:
        // Backing off adds 6 to speed and stops near the left edge.
        speedBonus = 6;
        if (posX > speed + speedBonus) {
          if (posX + getWidth() / 2 - tileMap.cameraX >= GameCanvas.screenWidth / 2) {
            posX -= speed + speedBonus;
            break;
          }
          posX -= speed + speedBonus;
          tileMap.moveState = 30;
        }
        break;
      case 8:
        posX++;
        break;
      case 11:
        // States 11 and 15 rise 35 a frame until 70 above ground; state 11 also edges 10 forward
        // when overlapping the furthest opponent.
        if (posY > groundY - 70) {
          posY -= 35;
          if (posX + getWidth() - 6 > opponents[findFurthest(opponents)].posX) {
            posX += 10;
          }
        }
        break;
      case 15:
        if (posY > groundY - 70) {
          posY -= 35;
        }
        break;
      case 20:
        posY -= 15;
        break;
      case 22:
        // Dashes 40 a frame until its front edge reaches the furthest opponent, then skips to the
        // last frame to end. speedBonus makes the scroll speed 40 as well; state 35 does the same
        // at 30.
        if (posX + getWidth() - 12 > opponents[findFurthest(opponents)].posX) {
          frame = getFrameCount() - 1;
          break;
        }
        posX += 40;
        tileMap.moveState = 40;
        speedBonus = (byte) (40 - speed);
        break;
      case 34:
        // At the end of state 34 the unit lands 30 left of the furthest opponent, and the camera
        // centres on it, clamped to the map width.
        if (isLastFrame()) {
          posX = opponents[findFurthest(opponents)].posX - 30;
          posY = groundY;
          tileMap.cameraX = posX - GameCanvas.screenWidth / 2;
          if (tileMap.cameraX > tileMap.mapCols * tileMap.tileSize - GameCanvas.screenWidth) {
            tileMap.cameraX = tileMap.mapCols * tileMap.tileSize - GameCanvas.screenWidth;
          }
          if (tileMap.cameraX < 0) {
            tileMap.cameraX = 0;
          }
        }
        break;
      case 35:
        if (posX + getWidth() - 6 > opponents[findFurthest(opponents)].posX) {
          frame = getFrameCount() - 1;
          break;
        }
        posX += 30;
        tileMap.moveState = 40;
        speedBonus = (byte) (30 - speed);
        break;
      default:
        break;
    }
    tileMap.move(speed + speedBonus, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
  }

  /**
   * Types 0 to 2 play dying state 4, then rest in 5. Other types lie in state 5. After 6 frames,
   * any unit from the given array touching their box (shifted 6 left) gains 2 morale and the body
   * moves to x 500; after 30 frames it is removed anyway.
   */
  private void checkDefeat(Unit[] units) {
    if (type < 3) {
      if (isDead()) {
        if (state != 4 && state != 5) {
          state = 4;
        }
        if (state == 4 && isLastFrame()) {
          state = 5;
        }
      }
    } else if (isDead()) {
      state = 5;
      posY = groundY;
      deathTimer++;
      if (deathTimer > 6) {
        for (byte i = 0; i < units.length; i++) {
          if (units[i] != null
             && intersects(collisionX(2) - 6, collisionY(2), collisionWidth(2), collisionHeight(2),
                 units[i].collisionX(2), units[i].collisionY(2),
                 units[i].collisionWidth(2), units[i].collisionHeight(2))) {
            units[i].morale += 2;
            dead = true;
            posX = 500;
          }
        }
      }
      if (deathTimer > 30) {
        posX = 500;
        dead = true;
      }
    }
  }

  private static int powerOfTen(int base, int exponent) {
    // Returns 10 to the exponent for positive exponents (1 gives 10, 3 gives 1000); otherwise it
    // returns the exponent itself, so 0 for the ones digit, which drawNumber uses as its marker.
    int result = 10;
    if (exponent > 0) {
      for (byte i = 1; i < exponent; i++) {
        result *= 10;
      }
      return result;
    }
    return exponent;
  }

  private static int textWidth(Image image, int value, int columns) {
    // Pixel width of value in a 13-cell digit strip: an image 130 wide and the value 245 give 30.
    String string = new StringBuffer().append(value).toString();
    return image.getWidth() / 13 * string.length();
  }

  /**
   * Draws each decimal digit by clipping to one cell of the strip, which is split into columns
   * equal cells, and shifting the image so that digit's cell lands there. Example: width 100,
   * columns 10, value 245 draws cells 2, 4 and 5 at x, x+10 and x+20. The full-screen clip is
   * restored afterwards.
   */
  private void drawNumber(Graphics g, Image image, int value, int x,
        int y, int columns) {
    String string = new StringBuffer().append(value).toString();
    for (byte i = 0; i < string.length(); i++) {
      if (powerOfTen(10, string.length() - i - 1) == 0) {
        g.setClip(x + i * image.getWidth() / columns, y,
               image.getWidth() / columns,
               image.getHeight());
        g.drawImage(image,
               x + i * image.getWidth() / columns
                - value % 10 * image.getWidth() / columns,
               y, 0);
      } else {
        g.setClip(x + i * image.getWidth() / columns, y,
               image.getWidth() / columns,
               image.getHeight());
        if (powerOfTen(10, string.length() - i - 1) != 0) {
          g.drawImage(image,
                 x + i * image.getWidth() / columns
                  - value / powerOfTen(10, string.length() - i - 1)
                    % 10 * image.getWidth() / columns,
                 y, 0);
        }
      }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private static void drawDigit(Graphics g, Image image, int value, int x,
        int y, int width, int height) {
    // Clips a 7 by 10 cell and shifts the image so that cell 10, counted row by row across rows of
    // width/7 cells, shows there; with an image 70 wide, that is the first cell of the second row.
    g.setClip(x, y, 7, 10);
    g.drawImage(image, x - 10 % (image.getWidth() / 7) * 7,
           y - 10 / (image.getWidth() / 7) * 10, 0);
  }

  /**
   * Clamps health into 0..maxHealth, then draws either a 60-pixel bar (health 50 of 200 gives 15
   * pixels) or the numeric form "health, separator, maxHealth". In bar mode it also regenerates:
   * on every 67th call, while alive and not in state 0, healthRegen is added.
   */
  public final void drawHealthBar(Graphics g, int x, int y, Image image,
          int type, boolean numeric) {
    if (health > maxHealth) {
      health = maxHealth;
    }
    if (health < 0) {
      health = 0;
    }
    if (!numeric) {
      g.setColor(255, 0, 0);
      if (maxHealth != 0) {
        g.fillRect(x, y + 2, health * 60 / maxHealth, 4);
      }
      if (health > 0 && healthRegenTimer++ > 65
         && state != 0) {
        health += healthRegen;
        healthRegenTimer = 0;
      }
    } else {
      drawNumber(g, image, health, x, y - 4, 13);
      drawDigit(g, image, 10,
           x + textWidth(image, health, 13),
           y - 4, 7, 10);
      drawNumber(g, image, maxHealth,
           x + textWidth(image, health, 13) + image.getWidth() / 13,
           y - 4, 13);
    }
  }

  /**
   * Morale counterpart of drawHealthBar, with the same clamp and regeneration rules.
   */
  public final void drawMoraleBar(Graphics g, int x, int y, Image image,
          int type, boolean numeric) {
    if (morale > maxMorale) {
      morale = maxMorale;
    }
    if (morale < 0) {
      morale = 0;
    }
    if (!numeric) {
      g.setColor(110, 110, 255);
      if (maxMorale != 0) {
        g.fillRect(x, y + 2, morale * 60 / maxMorale, 4);
      }
      if (health > 0
         && moraleRegenTimer++ > 65
         && state != 0) {
        morale += moraleRegen;
        moraleRegenTimer = 0;
      }
    } else {
      drawNumber(g, image, morale, x, y - 3, 13);
      drawDigit(g, image, 10,
           x + textWidth(image, morale, 13),
           y - 3, 7, 10);
      drawNumber(g, image, maxMorale,
           x + textWidth(image, morale, 13) + image.getWidth() / 13,
           y - 3, 13);
    }
  }

  /**
   * Shows progress within the current level: experience minus the total for the previous level,
   * over that level's span. Level 3 with 50 experience shows 15 over 50 (85 minus 35).
   */
  public final void drawLevelBar(Graphics g, int x, int y, Image image) {
    if (level > 1) {
      drawNumber(g, image,
           experience - experienceFor(level - 1),
           x, y - 3, 13);
      drawDigit(g, image, 10,
           x + textWidth(image, experience - experienceFor(level - 1), 13),
           y - 3, 7, 10);
      drawNumber(g, image,
           experienceFor(level) - experienceFor(level - 1),
           x + textWidth(image, experience - experienceFor(level - 1), 13)
             + image.getWidth() / 13,
           y - 3, 13);
    } else {
      drawNumber(g, image, experience, x, y - 3, 13);
      drawDigit(g, image, 10,
           x + textWidth(image, experience, 13),
           y - 3, 7, 10);
      drawNumber(g, image, experienceFor(level),
           x + textWidth(image, experience, 13) + image.getWidth() / 13,
           y - 3, 13);
    }
  }

  // a roll at or below the attacker's crit chance is a critical hit
  private static boolean isCritical(int roll, Unit attacker) {
    // takeHits rolls 1 to 100, so a critChance of 5 makes about 5 in 100 hits critical.
    if (roll <= attacker.critChance) {
      return true;
    }
    return false;
  }

  /**
   * Damage bounds against this unit's defense. When attack exceeds half the defense, the range is
   * normally 60 to 100 percent of attack minus half defense (attack 30, defense 20 gives 12 to
   * 20). While this unit is casting or has an effect active, the range is attack/10 to attack
   * instead. Weaker attackers deal 2 to 10.
   */
  private int[] getDamageRange(Unit attacker) {
    int[] range = new int[2];
    range[1] = 1;
    if (attacker.attack > defense / 2) {
      if (!casting && !effectActive) {
        range[0] = (attacker.attack - defense / 2) * 6 / 10;
        range[1] = attacker.attack - defense / 2;
      } else {
        range[0] = attacker.attack / 10;
        range[1] = attacker.attack;
      }
    } else {
      range[0] = 2;
      range[1] = 10;
    }
    return range;
  }

  /**
   * Critical hits ignore the roll and deal about 2.2 times attack in integer steps: attack 30
   * gives 60 + 6 = 66.
   */
  private int computeDamage(int damage, int roll, Unit attacker) {
    if (!isCritical(roll, attacker)) {
      return damage;
    }
    return (attacker.attack << 1) + (attacker.attack << 1) / 10;
  }

  private boolean isDead() {
    if (health <= 0) {
      return true;
    }
    return false;
  }

  private int randomRange(int min, int max) {
    // Integer from min to max inclusive; randomRange(0, 4) yields 0 to 4.
    return Math.abs(random.nextInt() % (max + 1 - min)) + min;
  }

  /**
   * Reads maxHealth (health starts full), attack, defense, critChance, experience and reward, in
   * that order.
   */
  public final void loadStats(int[] stats) {
    maxHealth = stats[0];
    health = stats[0];
    attack = stats[1];
    defense = stats[2];
    critChance = stats[3];
    experience = stats[4];
    reward = stats[5];
  }

  /**
   * Applies a pending buff on its first tick and removes exactly that amount after 121 ticks,
   * keeping the byte timer below its limit of 127.
   */
  private void updateBuffs() {
    if (attackBonus != 0) {
      attackBonusTimer++;
      if (attackBonusTimer == 1) {
        attack += attackBonus;
      }
      if (attackBonusTimer > 120) {
        attackBonusTimer = 0;
        attack -= attackBonus;
        attackBonus = 0;
      }
    }
    if (defenseBonus != 0) {
      defenseBonusTimer++;
      if (defenseBonusTimer == 1) {
        defense += defenseBonus;
      }
      if (defenseBonusTimer > 120) {
        defenseBonusTimer = 0;
        defense -= defenseBonus;
        defenseBonus = 0;
      }
    }
  }

  /**
   * Level 1 stats for types 0 to 2; attack, defense and critChance derive from the four base
   * stats. For example, type 1's attack is 12/6 + 15 = 17.
   */
  private void resetStats() {
    if (type == 0) {
      strength = 25;
      vitality = 8;
      intellect = 10;
      dexterity = 10;
      attack = strength + dexterity / 10;
      defense = vitality + 10;
      maxHealth = 200;
      health = 200;
      maxMorale = 10;
      morale = 10;
      experience = 0;
      critChance = dexterity / 10;
    } else if (type == 1) {
      strength = 12;
      vitality = 5;
      intellect = 10;
      dexterity = 15;
      attack = strength / 6 + dexterity;
      defense = vitality;
      maxHealth = 160;
      health = 160;
      maxMorale = 12;
      morale = 12;
      experience = 0;
      critChance = dexterity / 8;
    } else if (type == 2) {
      strength = 10;
      vitality = 3;
      intellect = 15;
      dexterity = 10;
      attack = intellect + strength / 10;
      defense = vitality;
      maxHealth = 120;
      health = 120;
      maxMorale = 18;
      morale = 18;
      experience = 0;
      critChance = intellect / 10;
    }
  }

  /**
   * Raises the level while experience covers experienceFor(level), so one call can gain several
   * levels. Each level adds stat points on a level-parity schedule, recomputes attack, defense and
   * critChance, and grows maxHealth by healthGain plus a per-type amount. It also refills health
   * and morale. Example: type 0 at level 1 with 40 experience ends at level 3.
   */
  public final void levelUp(int healthGain, boolean initial) {
    while (experience >= experienceFor(level)) {
      leveledUp = true;
      if (type == 0) {
        strength++;
        if (level % 2 == 0) {
          vitality++;
        }
        if (level % 3 == 0) {
          intellect++;
          dexterity++;
        }
        attack = strength + dexterity / 10;
        defense = vitality;
        maxHealth += healthGain + 60;
        maxMorale++;
        health = maxHealth;
        morale = maxMorale;
        critChance = dexterity / 10;
      } else if (type == 1) {
        if (level % 2 == 0) {
          strength++;
          vitality++;
        }
        if (level % 3 == 0) {
          intellect++;
        }
        dexterity++;
        attack = strength / 6 + dexterity;
        defense = vitality;
        maxHealth += healthGain + 55;
        maxMorale += 7;
        health = maxHealth;
        morale = maxMorale;
        critChance = dexterity / 8;
      } else if (type == 2) {
        if (level % 3 == 0) {
          strength++;
          vitality++;
          dexterity++;
        }
        intellect++;
        attack = intellect + strength / 10;
        defense = vitality;
        maxHealth += healthGain + 45;
        maxMorale += 10;
        health = maxHealth;
        morale = maxMorale;
        critChance = intellect / 10;
      }
      level++;
    }
  }

  /**
   * Total experience needed to pass a level: the sum over i from 1 to level of 10 + 5(i² - 1).
   * Level 1 needs 10, level 2 needs 35, and level 3 needs 85.
   */
  public static int experienceFor(int level) {
    int total = 0;
    if (level > 1) {
      for (int i = 1; i < level; i++) {
        total += 10 + (i * i - 1) * 5;
      }
    }
    return 10 + (level * level - 1) * 5 + total;
  }

  /**
   * Rebuilds the unit at targetLevel by feeding levelUp the exact threshold for each level in
   * turn; a target of 3 ends at level 3 with 35 experience.
   */
  private void advanceLevels(int targetLevel) {
    if (targetLevel < 2) {
      return;
    }
    resetStats();
    level = 1;
    for (int i = 1; i < targetLevel; i++) {
      experience = experienceFor(i);
      levelUp(6, true);
    }
    leveledUp = false;
  }

  /**
   * Adds one item's stats when equip is true, or removes them when false. Stats indexes 2 to 9 go
   * to the base stats, regeneration and maxima. attack, defense and critChance are then
   * recomputed, and indexes 0 and 1 adjust bonusCrit and bonusDefense.
   */
  public final void applyEquipment(Skill[] items, int index, boolean equip) {
    if (items[index] != null) {
      for (byte i = 0; i < items[index].stats.length; i++) {
        if (items[index].stats[i] != 0) {
          switch (i) {
            case 2:
              if (equip) {
                strength += items[index].stats[i];
              } else {
                strength -= items[index].stats[i];
              }
              break;
            case 3:
              if (equip) {
                dexterity += items[index].stats[i];
              } else {
                dexterity -= items[index].stats[i];
              }
              break;
            case 4:
              if (equip) {
                intellect += items[index].stats[i];
              } else {
                intellect -= items[index].stats[i];
              }
              break;
            case 5:
              if (equip) {
                vitality += items[index].stats[i];
              } else {
                vitality -= items[index].stats[i];
              }
              break;
            case 6:
              if (equip) {
                healthRegen += items[index].stats[i];
              } else {
                healthRegen -= items[index].stats[i];
              }
              break;
            case 7:
              if (equip) {
                moraleRegen += items[index].stats[i];
              } else {
                moraleRegen -= items[index].stats[i];
              }
              break;
            case 8:
              if (equip) {
                maxHealth += items[index].stats[i];
              } else {
                maxHealth -= items[index].stats[i];
              }
              break;
            case 9:
              if (equip) {
                maxMorale += items[index].stats[i];
              } else {
                maxMorale -= items[index].stats[i];
              }
              break;
            default:
              break;
          }
        }
      }
    }
    if (type == 0) {
      attack = strength + dexterity / 10;
      defense = vitality;
      critChance = dexterity / 10;
    } else if (type == 1) {
      attack = strength / 6 + dexterity;
      defense = vitality;
      critChance = dexterity / 8;
    } else if (type == 2) {
      attack = intellect + strength / 10;
      defense = vitality;
      critChance = intellect / 10;
    }
    if (items[index] != null) {
      for (byte i = 0; i < items[index].stats.length; i++) {
        if (items[index].stats[i] != 0) {
          switch (i) {
            case 0:
              if (equip) {
                bonusCrit += items[index].stats[i];
              } else {
                bonusCrit -= items[index].stats[i];
              }
              break;
            case 1:
              if (equip) {
                bonusDefense += items[index].stats[i];
              } else {
                bonusDefense -= items[index].stats[i];
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // The bonuses are added last because the recompute above overwrote critChance and defense.
    critChance += bonusCrit;
    defense += bonusDefense;
  }

}
