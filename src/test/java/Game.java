import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM through MicroEmulator's Headless start and drives its canvas.
final class Game {
  static GameCanvas canvas;
  static Throwable failure;

  static GameCanvas start() {
    if (canvas == null) {
      // Records exceptions from the game thread, which every waitFor then checks.
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure = e);
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
          && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
    return canvas;
  }

  // from the title, New game: the map scene
  static GameCanvas newGame() {
    start();
    // Waits for loading to finish before the title can be handled.
    waitFor(() -> canvas.scene != 0);
    title();
    press(Canvas.FIRE);
    waitFor(() -> canvas.scene == 2);
    return canvas;
  }

  // the title, shown from the test thread, and again while a tick that was under way leaves another scene
  static void title() {
    do {
      canvas.showTitle();
      tick();
    } while (canvas.scene != 1);
  }

  /**
   * Fails after 60 seconds, or as soon as a game thread failure is recorded.
   */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      Assert.assertNull(failure);
      Assert.assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // a key press as the phone sends it: a Canvas game action or a key code such as KEY_STAR; over when the
  // tick that took it has ended
  static void press(int action) {
    // Values below KEY_POUND (35), the lowest key code constant, are taken as game actions.
    int code = action < 35 ? canvas.getKeyCode(action) : action;
    canvas.keyPressed(code);
    // key is 0 once a tick has taken the press.
    waitFor(() -> canvas.key == 0);
    // The release never clears a held direction of another key.
    canvas.keyReleased(code);
    tick();
  }

  // the next tick takes KEY_NUM0, a key that no scene uses: by then the tick before it has ended
  static void tick() {
    canvas.keyPressed(Canvas.KEY_NUM0);
    waitFor(() -> canvas.key == 0);
  }

  // presses the same key n times
  static void press(int action, int n) {
    for (int i = 0; i < n; i++) {
      press(action);
    }
  }

  // the map hero walks n tiles, one tap each; a step is over when a tick that has ended finished it
  static void walk(int action, int n) {
    for (int i = 0; i < n; i++) {
      press(action);
      do {
        // directionSet being false after an ended tick marks the step as done.
        tick();
      } while (canvas.player.directionSet);
    }
  }

  static int row() {
    // The hero's collision point in world pixels, over 16 pixels per tile.
    return (canvas.player.collisionY(1) + canvas.map.cameraY) / 16;
  }

  static int column() {
    return (canvas.player.collisionX(1) + canvas.map.cameraX) / 16;
  }

  // map enemy i moves onto the hero: the encounter, then its battle; it is put back on him at each poll, since
  // the game thread may move it as it is put there, and an enemy of type 69 jumps off when it touches him
  static void encounter(int i) {
    Enemy enemy = canvas.enemies[i];
    waitFor(() -> {
      enemy.posX = canvas.player.collisionX(2) + canvas.map.cameraX;
      enemy.posY = canvas.player.collisionY(2) + canvas.map.cameraY;
      return canvas.encounter == i || canvas.scene == 3;
    });
    waitFor(() -> canvas.scene == 3);
  }

  // hero 0 walks right and strikes near a foe until the battle ends or the time is out; whether both sides were hurt
  static boolean fight(long millis) {
    Unit[] foes = canvas.foes;
    boolean foesHurt = false;
    boolean heroesHurt = false;
    int right = canvas.getKeyCode(Canvas.RIGHT);
    long end = System.currentTimeMillis() + millis;
    while (canvas.scene == 3 && System.currentTimeMillis() < end) {
      // Pressed again on each loop, since the key's release elsewhere might clear it.
      canvas.keyPressed(right);
      for (int i = 0; i < foes.length; i++) {
        // FIRE is pressed only when a live foe is less than 90 pixels to the right of hero 0.
        if (!foes[i].dead && foes[i].posX - canvas.heroes[0].posX < 90) {
          press(Canvas.FIRE);
          break;
        }
      }
      sleep(50);
      foesHurt |= hurt(foes);
      heroesHurt |= hurt(canvas.heroes);
    }
    canvas.keyReleased(right);
    return foesHurt && heroesHurt;
  }

  static boolean hurt(Unit[] units) {
    for (int i = 0; i < units.length; i++) {
      if (units[i].health < units[i].maxHealth) {
        return true;
      }
    }
    return false;
  }
}
