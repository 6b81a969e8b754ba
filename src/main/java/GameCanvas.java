import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  static int screenWidth;
  static int screenHeight;
  // x and y shakes of the battle scene
  static int mode;
  static int shake;
  // not 0: the battle background flashes
  static int effectMode;
  // a special skill's cut-in
  static int specialType;
  static int specialTimer;
  // above 0: the enemies' health bars show
  static int animTimer;
  // a boss holds hero 0: the player's keys do nothing
  static boolean grabbing;
  // only the enemies update
  static boolean paused2;

  private static final int LOADING = 0;
  private static final int TITLE = 1;
  private static final int MAP = 2;

  private final GameMIDlet midlet;
  int scene = LOADING;
  private boolean running = true;
  private boolean taskStarted;
  // key pressed since the last tick, and the game action held down
  int key;
  private int held;
  String[] menu;
  private int selected;

  GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  public void run() {
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    while (this.running) {
      this.tick();
      this.repaint();
      this.serviceRepaints();
      try {
        Thread.sleep(66);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void keyPressed(int keyCode) {
    this.key = keyCode;
    this.held = this.action(keyCode);
  }

  protected void keyReleased(int keyCode) {
    if (this.held == this.action(keyCode)) {
      this.held = 0;
    }
  }

  // digits, * and # are keys of their own, not directions
  private int action(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
      return 0;
    }
    return this.getGameAction(keyCode);
  }

  private void tick() {
    int pressed = this.key;
    this.key = 0;
    switch (this.scene) {
      case LOADING:
        if (!this.taskStarted) {
          this.taskStarted = true;
          new Thread(new BackgroundTask()).start();
        }
        if (BackgroundTask.state == 1) {
          this.showTitle();
        }
        break;
      case TITLE:
        this.tickTitle(pressed);
        break;
      default:
        break;
    }
  }

  private void showTitle() {
    if (!new SaveStore("save").openAndCheckEmpty()) {
      this.menu = new String[] {"New game", "Continue", "Exit"};
    } else {
      this.menu = new String[] {"New game", "Exit"};
    }
    this.selected = 0;
    this.scene = TITLE;
  }

  private void tickTitle(int pressed) {
    int action = pressed == 0 ? 0 : this.action(pressed);
    if (action == UP && this.selected > 0) {
      this.selected--;
    } else if (action == DOWN && this.selected < this.menu.length - 1) {
      this.selected++;
    } else if (action == FIRE) {
      String item = this.menu[this.selected];
      if (item.equals("New game")) {
        this.scene = MAP;
      } else if (item.equals("Exit")) {
        this.running = false;
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
      }
    }
  }

  void closeMusic() {
  }

  protected void paint(Graphics g) {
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
      default:
        break;
    }
  }
}
