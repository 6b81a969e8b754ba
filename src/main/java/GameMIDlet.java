/*
 * Creates the game canvas once, shows it full screen and starts its loop thread; startApp does
 * nothing after that, and destroyApp only closes the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
  private GameCanvas canvas;

  protected void startApp() {
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
      this.canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(this.canvas);
      new Thread(this.canvas).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (this.canvas != null) {
      this.canvas.closeMusic();
    }
  }
}
