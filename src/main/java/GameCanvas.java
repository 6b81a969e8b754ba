/*
 * Runs the whole game on one thread as a scene machine. Each tick of about 66 ms takes the last
 * key code, advances the current scene (loading, title, world map, battle or party screen), then
 * repaints. On the world map, enemies and pickups are read from the objects table. Touching an
 * enemy plays its encounter and then builds a battle from the groups table; winning returns to the
 * map and losing returns to the title. The party screen edits the three heroes' tactics, skill
 * slots, equipment and inventory, and save and loadGame write and read one fixed record order.
 * Battle effects live in static fields that startBattle resets and that tickBattle and paintBattle
 * read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Set from the canvas size when run starts, and used to size every TileMap and each paint.
   */
  static int screenWidth;
  static int screenHeight;
  // x and y shakes of the battle scene
  static int shakeX;
  static int shakeY;
  // not 0: the battle background flashes
  static int effectMode;
  // a special skill's cut-in
  static int specialType;
  /**
   * Counts battle ticks while specialType is not 0; once it passes 40, the cut-in ends.
   */
  static int specialTimer;
  // above 0: the enemies' health bars show
  static int animTimer;
  // a boss holds hero 0: the player's keys do nothing
  static boolean grabbing;
  // only the enemies update
  static boolean paused;

  /**
   * The tests compare scene with these raw numbers, so renumbering them changes what the tests
   * check.
   */
  private static final int LOADING = 0;
  private static final int TITLE = 1;
  private static final int MAP = 2;
  private static final int BATTLE = 3;
  private static final int PARTY = 4;

  private final GameMIDlet midlet;
  int scene = LOADING;
  private boolean running = true;
  private boolean taskStarted;
  // key pressed since the last tick, and the game action held down
  int key;
  /**
   * Only one direction is held at a time, and a later direction press replaces an earlier one; the
   * single pending key code is read and zeroed by tick.
   */
  private int held;
  String[] menu;
  private int selected;
  private String message;
  /**
   * Ticks left for the message; say sets 30, about two seconds at 66 ms a tick.
   */
  private int messageTimer;

  private Image sprites;
  private Image tiles;
  private Image font;
  private Image icons;
  private Image[] digits;
  // per unit type: speed, attackDelay, attackRange, sightRange, then six stats for enemies
  private int[] units;
  // count, then per group: unit count and (type, level) pairs
  private int[] groups;
  // enemy count, (type, x, y, startFrame, group) each; pickup count, (x, y, type, variant, grade, level) each
  private int[] objects;
  /**
   * Parallel to itemNames: itemName matches an item's "type.variant" text against these keys and
   * returns the name at the same index.
   */
  private String[] itemKeys;
  private String[] itemNames;

  TileMap map;
  Player2 player;
  Enemy[] enemies;
  private Pickup[] pickups;
  /**
   * Parallel to pickups; a taken pickup is neither updated nor drawn, and each flag is saved.
   */
  boolean[] taken;
  private Pickup encounterEffect;
  // the map enemy whose encounter plays, and the one being fought
  int encounter = -1;
  /**
   * Index into enemies of the enemy being fought; it is marked dead when the battle is won.
   */
  private int fighting;
  Unit[] heroes;
  private TileMap battleMap;
  Unit[] foes;
  /**
   * Drawn and updated for hero 0 only.
   */
  private Pickup weapon;
  private Pickup hitEffect;
  private Pickup impact;
  /**
   * Created on the first startMusic and kept, so later new or loaded games do not restart the
   * music.
   */
  MediaPlayerListener music;
  /**
   * Party screen state: which hero (0 to 2) is shown and which row is selected.
   */
  private int partyHero;
  private int partyRow;

  GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Game loop on the thread GameMIDlet starts; the screen size is read here, after the canvas is
   * shown full screen. serviceRepaints blocks until the paint is done, so the next tick never
   * starts while a paint is in progress. The sleep gives about 15 ticks a second.
   */
  public void run() {
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    while (this.running) {
      this.tick();
      this.repaint();
      this.serviceRepaints();
      try {
        // An interrupt only shortens this wait; the loop ends only when running becomes false.
        Thread.sleep(66);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Synchronized with the read-and-clear in tick, so a press cannot fall between reading key and
   * zeroing it. A second press before the next tick replaces the first. Only the four directions
   * become held; FIRE, digits, * and # act only through key.
   */
  protected synchronized void keyPressed(int keyCode) {
    this.key = keyCode;
    int action = this.action(keyCode);
    if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
      this.held = action;
    }
  }

  protected void keyReleased(int keyCode) {
    // Clears held only for the held direction: after pressing up then right, releasing right
    // clears held even while up is still down.
    if (this.held == this.action(keyCode)) {
      this.held = 0;
    }
  }

  // digits, * and # are keys of their own, not directions
  private int action(int keyCode) {
    // Returning 0 stops phones that map number keys to directions, such as 2 to UP, from turning a
    // skill key into movement.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
      return 0;
    }
    return this.getGameAction(keyCode);
  }

  /**
   * Each scene method sees a press exactly once, or 0 when no key came since the last tick.
   */
  private void tick() {
    int pressed;
    synchronized (this) {
      pressed = this.key;
      this.key = 0;
    }
    switch (this.scene) {
      case LOADING:
        // BackgroundTask is started once; the scene stays LOADING and polls its static state each
        // tick until it is 1.
        if (!this.taskStarted) {
          this.taskStarted = true;
          new Thread(new BackgroundTask()).start();
        }
        if (BackgroundTask.state == 1) {
          this.loadResources();
          this.showTitle();
        }
        break;
      case TITLE:
        this.tickTitle(pressed);
        break;
      case MAP:
        this.tickMap(pressed);
        break;
      case BATTLE:
        this.tickBattle(pressed);
        break;
      case PARTY:
        this.tickParty(pressed);
        break;
      default:
        break;
    }
    if (this.messageTimer > 0) {
      this.messageTimer--;
    }
  }

  /**
   * Runs once, on the game thread. If a createImage call throws, the images after it stay null,
   * but the tables are still read. The single StringTable is reused, so each result is taken right
   * after its own load.
   */
  private void loadResources() {
    try {
      this.sprites = Image.createImage("/sprites.png");
      this.tiles = Image.createImage("/tiles.png");
      this.font = Image.createImage("/font.png");
      this.icons = Image.createImage("/icons.png");
      this.digits = new Image[] {Image.createImage("/damage.png"), Image.createImage("/critical.png"),
          Image.createImage("/heal.png")};
    } catch (Exception e) {
      e.printStackTrace();
    }
    StringTable table = new StringTable();
    table.load("units.txt", false);
    this.units = table.getIntValues();
    table.load("groups.txt", false);
    this.groups = table.getIntValues();
    table.load("objects.txt", false);
    this.objects = table.getIntValues();
    table.load("items.txt", true);
    this.itemKeys = table.getValues();
    this.itemNames = table.getNames();
  }

  private void say(String text) {
    this.message = text;
    this.messageTimer = 30;
  }

  void showTitle() {
    // Continue is offered only when openAndCheckEmpty reports false. selected is reset because the
    // menu can shrink from three items to two.
    if (!new SaveStore("save").openAndCheckEmpty()) {
      this.menu = new String[] {"New game", "Continue", "Exit"};
    } else {
      this.menu = new String[] {"New game", "Exit"};
    }
    this.selected = 0;
    this.scene = TITLE;
  }

  private void tickTitle(int pressed) {
    // pressed is a raw key code; 0 means no key and is not passed through getGameAction.
    int action = pressed == 0 ? 0 : this.action(pressed);
    if (action == UP && this.selected > 0) {
      this.selected--;
    } else if (action == DOWN && this.selected < this.menu.length - 1) {
      this.selected++;
    } else if (action == FIRE) {
      // Items are dispatched by their text, so these labels must match the ones in showTitle.
      String item = this.menu[this.selected];
      if (item.equals("New game")) {
        this.newGame();
      } else if (item.equals("Continue")) {
        this.loadGame();
      } else if (item.equals("Exit")) {
        // Stops the loop after this tick; destroyApp closes the music before the MIDlet ends.
        this.running = false;
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
      }
    }
  }

  private void newGame() {
    // Heroes are unit types 0 to 2, each starting at level 1; the player sprite starts at 32, 16
    // and the camera at 0, 0.
    this.heroes = new Unit[3];
    for (int i = 0; i < 3; i++) {
      this.heroes[i] = this.newUnit(i, 1, 0);
    }
    this.player = new Player2("hero.txt", this.sprites, 32, 16);
    this.startGame(0, 0);
  }

  // the map, its enemies and pickups as at the start, the camera at x, y
  private void startGame(int cameraX, int cameraY) {
    // Rebuilds the map, enemies and pickups from the objects table, so every enemy starts alive
    // and every pickup untaken; loadGame applies its saved flags only after this call.
    this.map = new TileMap(screenWidth, screenHeight, 0, 0);
    this.map.cameraX = cameraX;
    this.map.cameraY = cameraY;
    this.map.loadMap("world.map", this.tiles, 3, true);
    this.enemies = new Enemy[this.objects[0]];
    for (int i = 0; i < this.enemies.length; i++) {
      // Enemy i's record starts at 1 + 5i. For i = 2 that is 11: type at 11, x at 12, y at 13 and
      // start frame at 14, while the group at 15 is read by startBattle.
      int at = 1 + i * 5;
      this.enemies[i] = new Enemy("enemy.txt", this.sprites, (byte) this.objects[at], this.objects[at + 1],
          this.objects[at + 2], (byte) this.objects[at + 3]);
    }
    // The pickup count sits right after the last enemy record; with 3 enemies, it is objects[16].
    this.pickups = new Pickup[this.objects[1 + this.enemies.length * 5]];
    this.taken = new boolean[this.pickups.length];
    for (int i = 0; i < this.pickups.length; i++) {
      this.pickups[i] = new Pickup("pickup.txt", this.sprites);
      // Offset 2 of a pickup record, its type, also selects its animation.
      this.pickups[i].animation = (byte) this.objects[this.pickupAt(i) + 2];
    }
    this.encounterEffect = new Pickup("encounter.txt", this.sprites);
    this.weapon = new Pickup("weapon.txt", this.sprites);
    this.hitEffect = new Pickup("hit.txt", this.sprites);
    // impact is a separate Pickup read from the same file as hitEffect, so the two keep their own
    // animation state.
    this.impact = new Pickup("hit.txt", this.sprites);
    this.encounter = -1;
    this.startMusic();
    this.scene = MAP;
  }

  private int pickupAt(int i) {
    // Skips the enemy count, 5 values per enemy and the pickup count, then 6 values per pickup.
    // With 3 enemies, pickup 0 starts at 17 and pickup 1 at 23.
    return 2 + this.enemies.length * 5 + i * 6;
  }

  // a hero (types 0 to 2) or an enemy with its speeds and ranges from the units table
  private Unit newUnit(int type, int level, int slot) {
    // Each unit type owns 10 table values, 4 movement numbers then 6 stats, so type 3 starts at
    // 30.
    int at = type * 10;
    // Heroes stand at x 60, 30 and 0 for types 0, 1 and 2, all at y 160. Enemy types 3 to 7 line
    // up from x 280 in steps of 40 per slot at y 168, and types above 7 stand at y 144. Type 9 is
    // placed at x 400 whatever its slot, and type 10 at y 40, from x 70 in steps of 80.
    int x = 60 - type * 30;
    int y = 160;
    if (type > 2) {
      x = 280 + slot * 40;
      y = type > 7 ? 144 : 168;
    }
    if (type == 9) {
      x = 400;
    }
    if (type == 10) {
      x = 70 + slot * 80;
      y = 40;
    }
    Pickup effect = null;
    // Types 1 and 2 and every type above 7 get an effect sprite; all other types pass null.
    if (type == 1 || type == 2) {
      effect = new Pickup("effects.txt", this.sprites);
    }
    if (type > 7) {
      effect = new Pickup("boss.txt", this.sprites);
    }
    Unit unit = new Unit("unit" + type + ".txt", this.sprites, x, y, level, (byte) type, (byte) this.units[at],
        (byte) this.units[at + 1], this.units[at + 2], this.units[at + 3], effect, (byte) slot);
    // Only enemies take their six stats from the table; heroes' stats are not set here.
    if (type > 2) {
      int[] stats = new int[6];
      System.arraycopy(this.units, at + 4, stats, 0, 6);
      unit.loadStats(stats);
    }
    return unit;
  }

  private void tickMap(int pressed) {
    // While an encounter plays, the map freezes: nothing moves and keys are ignored until that
    // enemy's hitTimer is back at 0, and then the battle starts.
    if (this.encounter >= 0) {
      if (this.enemies[this.encounter].hitTimer == 0) {
        this.startBattle(this.encounter);
      }
      return;
    }
    if (pressed == KEY_STAR) {
      this.partyHero = 0;
      this.partyRow = 0;
      this.scene = PARTY;
      return;
    }
    // FIRE saves only where player.neighborTile(map, 0) returns 2; elsewhere, FIRE does nothing on
    // the map.
    if (pressed != 0 && this.action(pressed) == FIRE && this.player.neighborTile(this.map, 0) == 2) {
      this.save();
      this.say("Saved");
    }
    // Codes are 1 up, 2 down, 3 left, 4 right and 0 none, rebuilt from held every tick, so
    // releasing the key stops further movement requests.
    this.player.nextDirection = 0;
    if (this.held == UP) {
      this.player.nextDirection = 1;
    } else if (this.held == DOWN) {
      this.player.nextDirection = 2;
    } else if (this.held == LEFT) {
      this.player.nextDirection = 3;
    } else if (this.held == RIGHT) {
      this.player.nextDirection = 4;
    }
    this.player.move(this.map, true);
    for (int i = 0; i < this.enemies.length; i++) {
      // Only the first enemy touched starts an encounter; setting hitTimer to 1 makes tickMap wait
      // until it returns to 0, and the player's movement request is dropped.
      if (this.enemies[i].touchesPlayer(this.player, this.map) && this.encounter < 0) {
        this.encounter = i;
        this.enemies[i].hitTimer = 1;
        this.player.nextDirection = 0;
      }
      // Only enemies whose type in the objects table is 0 chase the player.
      if (this.objects[1 + i * 5] == 0) {
        this.enemies[i].chase(this.player, this.map);
      }
    }
    for (int i = 0; i < this.pickups.length; i++) {
      if (!this.taken[i]) {
        this.pickups[i].update();
        if (this.pickups[i].hits(1, this.player, this.map)) {
          int at = this.pickupAt(i);
          // The record's type, variant, grade and level become a Skill. The pickup is marked taken
          // whether or not give found room.
          this.give(new Skill(this.objects[at + 2], this.objects[at + 3], 0, this.objects[at + 4], this.objects[at + 5]));
          this.taken[i] = true;
        }
      }
    }
  }

  // into the first free inventory slot of the first hero with one
  private void give(Skill item) {
    for (int i = 0; i < this.heroes.length; i++) {
      int k = this.freeSlot(this.heroes[i].inventory);
      if (k >= 0) {
        this.heroes[i].inventory[k] = item;
        return;
      }
    }
  }

  private int freeSlot(Skill[] items) {
    // Returns the first null index, or -1 when every slot is filled or the array is empty.
    for (int k = 0; k < items.length; k++) {
      if (items[k] == null) {
        return k;
      }
    }
    return -1;
  }

  void startBattle(int enemy) {
    // Heroes keep the health, morale and level they had on the map; only their position, state and
    // casting flags are reset.
    this.fighting = enemy;
    this.encounter = -1;
    this.battleMap = new TileMap(screenWidth, screenHeight, 0, 0);
    this.battleMap.loadMap("battle.map", this.tiles, 1, true);
    for (int i = 0; i < this.heroes.length; i++) {
      Unit hero = this.heroes[i];
      hero.posX = 60 - i * 30;
      hero.posY = hero.groundY;
      hero.state = 0;
      hero.casting = false;
      hero.effectActive = false;
    }
    // Walks the groups table to the enemy's group: each group is a unit count followed by that
    // many type-level pairs. If group 0 holds 2 units, skipping it moves at from 1 to 6, and
    // groups[6] is group 1's unit count.
    int at = 1;
    for (int g = 0; g < this.objects[1 + enemy * 5 + 4]; g++) {
      at += 1 + this.groups[at] * 2;
    }
    this.foes = new Unit[this.groups[at]];
    for (int k = 0; k < this.foes.length; k++) {
      // Slot k gives each foe its place through newUnit.
      this.foes[k] = this.newUnit(this.groups[at + 1 + k * 2], this.groups[at + 2 + k * 2], k);
    }
    // Clears any shared effect state left from an earlier battle.
    shakeX = 0;
    shakeY = 0;
    effectMode = 0;
    specialType = 0;
    animTimer = 0;
    grabbing = false;
    paused = false;
    this.scene = BATTLE;
  }

  private void tickBattle(int pressed) {
    Unit hero = this.heroes[0];
    // grabbing blocks only the player's input, and paused stops only the heroes; foes update every
    // tick.
    if (!grabbing) {
      // Right and left set states 1 and 2 only when the hero is not casting and is in state 0 to
      // 2. Releasing the direction returns a walking hero to 0.
      if (!hero.casting && hero.state <= 2 && this.held == RIGHT) {
        hero.state = 1;
      } else if (!hero.casting && hero.state <= 2 && this.held == LEFT) {
        hero.state = 2;
      } else if (hero.state == 1 || hero.state == 2) {
        hero.state = 0;
      }
      if (pressed != 0 && this.action(pressed) == FIRE) {
        hero.queueAction();
      }
      // Keys 1 to 3 select skill slots 0 to 2; for example, KEY_NUM2 - KEY_NUM1 gives 1, and any
      // other key falls outside that range. The slot must hold a skill (not -1), and morale must
      // cover its cost, which is paid at once.
      int k = pressed - KEY_NUM1;
      if (k >= 0 && k < 3 && !hero.casting && hero.skillSlots[k] >= 0
          && hero.morale >= hero.skillCosts[hero.skillSlots[k]]) {
        hero.skill = hero.skillSlots[k];
        hero.morale -= hero.skillCosts[hero.skill];
        hero.casting = true;
      }
    }
    if (!paused) {
      for (int i = 0; i < this.heroes.length; i++) {
        // Each side passes the other side first and its own side second; only foes get hitEffect.
        this.heroes[i].update(this.foes, this.heroes, null, i == 0 ? this.weapon : null, this.impact, this.battleMap);
      }
    }
    for (int i = 0; i < this.foes.length; i++) {
      this.foes[i].update(this.heroes, this.foes, this.hitEffect, null, this.impact, this.battleMap);
    }
    if (animTimer > 0) {
      animTimer--;
    }
    if (specialType != 0 && ++specialTimer > 40) {
      specialType = 0;
    }
    // Won when every foe is dead, lost when every hero's health is 0 or below; won is tested
    // first, so a tick where both hold counts as a win.
    boolean won = true;
    for (int i = 0; i < this.foes.length; i++) {
      won &= this.foes[i].dead;
    }
    boolean lost = true;
    for (int i = 0; i < this.heroes.length; i++) {
      lost &= this.heroes[i].health <= 0;
    }
    if (won) {
      // Every hero, even one at 0 health, gains the full experience of all foes, while the money
      // goes to hero 0 only, which the party screen shows as the party's money.
      int experience = 0;
      int reward = 0;
      for (int i = 0; i < this.foes.length; i++) {
        experience += this.foes[i].experience;
        reward += this.foes[i].reward;
      }
      for (int i = 0; i < this.heroes.length; i++) {
        this.heroes[i].experience += experience;
        this.heroes[i].levelUp(6, false);
        if (this.heroes[i].leveledUp) {
          this.say("Level up");
          this.heroes[i].leveledUp = false;
        }
      }
      hero.reward += reward;
      // Marks the map enemy dead; this flag is what save stores.
      this.enemies[this.fighting].dead = true;
      this.endBattle();
    } else if (lost) {
      // endBattle sets MAP first, then showTitle replaces it with TITLE; the old map stays in
      // memory until a new or loaded game replaces it.
      this.endBattle();
      this.showTitle();
      this.say("Game over");
    }
  }

  private void endBattle() {
    for (int i = 0; i < this.enemies.length; i++) {
      // Each map enemy still alive gets a cooldown of 60 before the map resumes.
      if (!this.enemies[i].dead) {
        this.enemies[i].cooldown = 60;
      }
    }
    this.scene = MAP;
  }

  private void tickParty(int pressed) {
    // Rows are 0 for the tactic, 1 to 3 for the skill slots, then one per equipment slot, then one
    // per inventory slot. With 2 equipment and 8 inventory slots that is 14 rows, and row 6 is
    // inventory slot 0.
    Unit hero = this.heroes[this.partyHero];
    int equipped = hero.equipment.length;
    int rows = 4 + equipped + hero.inventory.length;
    int action = pressed == 0 ? 0 : this.action(pressed);
    if (pressed == KEY_STAR) {
      this.scene = MAP;
    } else if (action == LEFT || action == RIGHT) {
      // Adding 2 modulo 3 steps back, so from hero 0, LEFT gives 2 and RIGHT gives 1; the row
      // resets because heroes may have different slot counts.
      this.partyHero = (this.partyHero + (action == LEFT ? 2 : 1)) % 3;
      this.partyRow = 0;
    } else if (action == UP && this.partyRow > 0) {
      this.partyRow--;
    } else if (action == DOWN && this.partyRow < rows - 1) {
      this.partyRow++;
    } else if (action == FIRE && this.partyRow == 0) {
      // Only hero types 1 and 2 change tactic, cycling 0 to 3.
      if (hero.type == 1 || hero.type == 2) {
        hero.tactic = (byte) ((hero.tactic + 1) % 4);
      }
    } else if (action == FIRE && this.partyRow < 4) {
      // Cycles the slot through skill indices: -1 becomes 0, and the last index becomes -1, which
      // means empty.
      byte skill = (byte) (hero.skillSlots[this.partyRow - 1] + 1);
      hero.skillSlots[this.partyRow - 1] = skill < hero.skillCosts.length ? skill : -1;
    } else if (action == FIRE && this.partyRow < 4 + equipped) {
      int k = this.partyRow - 4;
      int free = this.freeSlot(hero.inventory);
      // Unequipping needs a free inventory slot. applyEquipment is given the array and the index,
      // so it must run while the item is still in equipment[k]; when equipping, it runs after the
      // item is placed.
      if (hero.equipment[k] != null && free >= 0) {
        hero.applyEquipment(hero.equipment, k, false);
        hero.inventory[free] = hero.equipment[k];
        hero.equipment[k] = null;
      }
    } else if (this.partyRow >= 4 + equipped && hero.inventory[this.partyRow - 4 - equipped] != null) {
      int k = this.partyRow - 4 - equipped;
      Skill item = hero.inventory[k];
      // # hands the item to the next hero in turn, and only if that hero has a free slot.
      if (pressed == KEY_POUND) {
        Unit next = this.heroes[(this.partyHero + 1) % 3];
        int free = this.freeSlot(next.inventory);
        if (free >= 0) {
          next.inventory[free] = item;
          hero.inventory[k] = null;
        }
      } else if (action == FIRE && item.type == 1) {
        item.applyTo(hero);
        if (item.charges == 0) {
          hero.inventory[k] = null;
        }
      } else if (action == FIRE && this.freeSlot(hero.equipment) >= 0) {
        int free = this.freeSlot(hero.equipment);
        hero.equipment[free] = item;
        hero.inventory[k] = null;
        hero.applyEquipment(hero.equipment, free, true);
      }
    }
  }

  private SaveStore newStore() {
    // save and loadGame both build the store with this same allocate call, so their record layouts
    // agree.
    SaveStore store = new SaveStore("save");
    store.allocate(17, 164, 0, 4, 4, 0);
    return store;
  }

  // tactic, skill slots, then type, variant, grade, level and charges of each equipment and inventory item
  private byte[] heroBytes(Unit hero) {
    // 4 header bytes plus 5 per equipment or inventory slot, so 2 equipment and 8 inventory slots
    // give 54 bytes. An empty slot writes type -1 and leaves its other four bytes 0.
    byte[] bytes = new byte[4 + (hero.equipment.length + hero.inventory.length) * 5];
    bytes[0] = hero.tactic;
    System.arraycopy(hero.skillSlots, 0, bytes, 1, 3);
    for (int k = 0; k < hero.equipment.length + hero.inventory.length; k++) {
      Skill item = k < hero.equipment.length ? hero.equipment[k] : hero.inventory[k - hero.equipment.length];
      bytes[4 + k * 5] = -1;
      if (item != null) {
        bytes[4 + k * 5] = item.type;
        bytes[5 + k * 5] = item.variant;
        // item.slot holds the grade that pickups pass as Skill's fourth argument, and loadGame
        // passes it back in the same position.
        bytes[6 + k * 5] = item.slot;
        bytes[7 + k * 5] = item.level;
        bytes[8 + k * 5] = item.charges;
      }
    }
    return bytes;
  }

  private void save() {
    // Records go in a fixed order: place and money first, then each hero's numbers and bytes, then
    // one flag per enemy followed by one per pickup; loadGame reads them in the same order.
    SaveStore store = this.newStore();
    store.writeIntArray(new int[] {this.player.posX, this.player.posY, this.map.cameraX, this.map.cameraY,
        this.heroes[0].reward});
    for (int i = 0; i < 3; i++) {
      Unit hero = this.heroes[i];
      store.writeIntArray(new int[] {hero.level, hero.experience, hero.health, hero.morale});
      store.writeByteArray(this.heroBytes(hero));
    }
    byte[] flags = new byte[this.enemies.length + this.pickups.length];
    for (int i = 0; i < this.enemies.length; i++) {
      flags[i] = (byte) (this.enemies[i].dead ? 1 : 0);
    }
    for (int i = 0; i < this.pickups.length; i++) {
      flags[this.enemies.length + i] = (byte) (this.taken[i] ? 1 : 0);
    }
    store.writeByteArray(flags);
    store.save();
  }

  private void loadGame() {
    SaveStore store = this.newStore();
    store.load();
    int[] place = store.readIntArray();
    this.heroes = new Unit[3];
    for (int i = 0; i < 3; i++) {
      int[] values = store.readIntArray();
      byte[] bytes = store.readByteArray();
      // Each hero is rebuilt with newUnit at its saved level, then its experience, tactic, skill
      // slots and items are restored.
      Unit hero = this.newUnit(i, values[0], 0);
      hero.experience = values[1];
      hero.tactic = bytes[0];
      System.arraycopy(bytes, 1, hero.skillSlots, 0, 3);
      for (int k = 0; k < hero.equipment.length + hero.inventory.length; k++) {
        Skill item = null;
        if (bytes[4 + k * 5] != -1) {
          item = new Skill(bytes[4 + k * 5], bytes[5 + k * 5], 0, bytes[6 + k * 5], bytes[7 + k * 5]);
          item.charges = bytes[8 + k * 5];
        }
        if (k < hero.equipment.length) {
          hero.equipment[k] = item;
          // The fresh unit has no equipment, so each saved piece is applied again; inventory items
          // are only stored.
          hero.applyEquipment(hero.equipment, k, true);
        } else {
          hero.inventory[k - hero.equipment.length] = item;
        }
      }
      // Health and morale are set after the equipment, so the saved values stand whatever
      // applyEquipment changed.
      hero.health = values[2];
      hero.morale = values[3];
      this.heroes[i] = hero;
    }
    byte[] flags = store.readByteArray();
    // startGame rebuilds enemies and pickups as new, so the saved flags can only be applied after
    // it.
    this.player = new Player2("hero.txt", this.sprites, 32, 16);
    this.player.posX = place[0];
    this.player.posY = place[1];
    this.startGame(place[2], place[3]);
    this.heroes[0].reward = place[4];
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i].dead = flags[i] == 1;
    }
    for (int i = 0; i < this.pickups.length; i++) {
      this.taken[i] = flags[this.enemies.length + i] == 1;
    }
  }

  private void startMusic() {
    // Runs once: music stays non-null after the first call even if creating or starting the player
    // threw. The loop count of -1 repeats the tune without end.
    if (this.music != null) {
      return;
    }
    try {
      this.music = new MediaPlayerListener();
      this.music.stream = this.getClass().getResourceAsStream("/music.mid");
      this.music.player = Manager.createPlayer(this.music.stream, "audio/midi");
      this.music.player.addPlayerListener(this.music);
      this.music.player.setLoopCount(-1);
      this.music.player.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void closeMusic() {
    // The player is null if creating it failed.
    if (this.music != null && this.music.player != null) {
      this.music.player.close();
    }
  }

  protected void paint(Graphics g) {
    // Each frame starts from black. The message band is drawn last, above any scene, with the clip
    // reset first because a scene painter may leave it narrowed.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    switch (this.scene) {
      case LOADING:
        g.drawString("Loading", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        break;
      case TITLE:
        g.drawString("RPG", screenWidth / 2, 80, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.menu.length; i++) {
          g.setColor(i == this.selected ? 0xFFFF00 : 0xFFFFFF);
          g.drawString(this.menu[i], screenWidth / 2, 160 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
        break;
      case MAP:
        this.paintMap(g);
        break;
      case BATTLE:
        this.paintBattle(g);
        break;
      case PARTY:
        this.paintParty(g);
        break;
      default:
        break;
    }
    if (this.messageTimer > 0) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, screenHeight / 2 - 12, screenWidth, 24);
      g.setColor(0xFFFFFF);
      g.drawString(this.message, screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private void paintMap(Graphics g) {
    // Layers, bottom to top: the background, untaken pickups at their table x and y, enemies with
    // their encounter effects, the player, then drawMap with 2 above all the sprites.
    this.map.drawBackground(g, 0, 0, 0);
    for (int i = 0; i < this.pickups.length; i++) {
      if (!this.taken[i]) {
        int at = this.pickupAt(i);
        this.pickups[i].draw(g, this.map, this.objects[at], this.objects[at + 1], true);
      }
    }
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i].drawAndAct(g, this.map, this.player, null);
      this.enemies[i].drawEffect(g, this.encounterEffect, this.map, false);
    }
    this.player.draw(g, this.map, (byte) 0, null);
    this.map.drawMap(g, 0, 0, 2);
  }

  private void paintBattle(Graphics g) {
    // The shake offset moves the whole scene. Translating back by the current translation clears
    // it entirely, so the bars below stay fixed.
    g.translate(shakeX, shakeY);
    // While effectMode is not 0, a white fill replaces the battle background.
    if (effectMode != 0) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
    } else {
      this.battleMap.drawMap(g, 0, 0, 0);
    }
    for (int i = 0; i < this.foes.length; i++) {
      this.foes[i].render(g, this.battleMap, this.hitEffect, this.digits, null, this.impact, null);
    }
    for (int i = 0; i < this.heroes.length; i++) {
      this.heroes[i].render(g, this.battleMap, this.hitEffect, this.digits, i == 0 ? this.weapon : null, this.impact, null);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < this.heroes.length; i++) {
      this.heroes[i].drawHealthBar(g, 4, 4 + i * 12, this.font, 0, false);
      this.heroes[i].drawMoraleBar(g, 70, 4 + i * 12, this.font, 0, false);
    }
    if (animTimer > 0) {
      for (int i = 0; i < this.foes.length; i++) {
        if (!this.foes[i].dead) {
          // Foe bars sit 8 pixels above the foe, moved by the battle camera, and are shown only
          // for living foes.
          this.foes[i].drawHealthBar(g, this.foes[i].posX - this.battleMap.cameraX, this.foes[i].posY - 8, this.font, 0, false);
        }
      }
    }
    if (specialType != 0) {
      g.setColor(0x802000);
      g.fillRect(0, 120, screenWidth, 40);
      g.setColor(0xFFFF00);
      g.drawString("Special!", screenWidth / 2, 132, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private String itemName(Skill item) {
    for (int i = 0; i < this.itemKeys.length; i++) {
      // A key is the type and variant joined by a dot, such as "1.3" for type 1, variant 3; an
      // item with no match shows "?".
      if (this.itemKeys[i].equals(item.type + "." + item.variant)) {
        return this.itemNames[i];
      }
    }
    return "?";
  }

  private void paintParty(Graphics g) {
    Unit hero = this.heroes[this.partyHero];
    g.drawString("Hero " + (this.partyHero + 1) + "  Level " + hero.level, 8, 4, Graphics.TOP | Graphics.LEFT);
    g.drawString("HP", 8, 22, Graphics.TOP | Graphics.LEFT);
    hero.drawHealthBar(g, 60, 28, this.font, 0, true);
    g.drawString("MP", 8, 38, Graphics.TOP | Graphics.LEFT);
    hero.drawMoraleBar(g, 60, 43, this.font, 0, true);
    g.drawString("EXP", 8, 54, Graphics.TOP | Graphics.LEFT);
    hero.drawLevelBar(g, 60, 59, this.font);
    g.setColor(0xFFFFFF);
    g.drawString("Attack " + hero.attack + "  Defense " + hero.defense, 8, 70, Graphics.TOP | Graphics.LEFT);
    // Money comes from heroes[0].reward on every hero's page, where battle rewards are stored.
    g.drawString("Money " + this.heroes[0].reward, 8, 86, Graphics.TOP | Graphics.LEFT);
    // Uses the same row layout as tickParty, so the two must change together.
    int rows = 4 + hero.equipment.length + hero.inventory.length;
    for (int row = 0; row < rows; row++) {
      int y = 106 + row * 14;
      String text;
      Skill item = null;
      if (row == 0) {
        text = "Tactic " + hero.tactic;
      } else if (row < 4) {
        text = "Skill " + row + ": " + hero.skillSlots[row - 1];
      } else if (row < 4 + hero.equipment.length) {
        item = hero.equipment[row - 4];
        text = "Equip: ";
      } else {
        item = hero.inventory[row - 4 - hero.equipment.length];
        text = "Item: ";
      }
      g.setColor(row == this.partyRow ? 0xFFFF00 : 0xFFFFFF);
      g.drawString(text, 16, y, Graphics.TOP | Graphics.LEFT);
      if (item != null) {
        g.drawString(this.itemName(item), 76, y, Graphics.TOP | Graphics.LEFT);
        item.draw(g, this.icons, 62, y + 3);
        // item.draw may narrow the clip, so it is reset before the next row.
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }
}
