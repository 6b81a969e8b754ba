import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM through MicroEmulator's Headless start and drives its canvas.
final class Game {
  static GameCanvas canvas;

  static GameCanvas start() {
    if (canvas == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
          && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
    return canvas;
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      Assert.assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // a key press as the phone sends it: action is a Canvas game action or a key code such as KEY_STAR
  static void press(int action) {
    int code = action < 35 ? canvas.getKeyCode(action) : action;
    canvas.keyPressed(code);
    waitFor(() -> canvas.key == 0);
    canvas.keyReleased(code);
  }
}
