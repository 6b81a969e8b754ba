import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base of every sprite: frames (a source rectangle and its boxes) and
// sequences (lists of frame indices), read from an int table.
public class Sprite {
  int posX;
  int posY;
  boolean active;
  // index within the current sequence
  int frame;
  private Image image;
  private int[] data;
  // where each frame's x, y, w, h, box count, boxes start in data
  private int[] frameStart;
  private int[][] sequences;
  private int sequence;

  public Sprite(String resourceName, Image image) {
    this.image = image;
    StringTable table = new StringTable();
    table.load(resourceName, false);
    this.data = table.getIntValues();
    this.frameStart = new int[this.data[0]];
    int at = 1;
    for (int i = 0; i < this.frameStart.length; i++) {
      this.frameStart[i] = at;
      at += 5 + this.data[at + 4] * 4;
    }
    this.sequences = new int[this.data[at++]][];
    for (int i = 0; i < this.sequences.length; i++) {
      this.sequences[i] = new int[this.data[at++]];
      for (int j = 0; j < this.sequences[i].length; j++) {
        this.sequences[i][j] = this.data[at++];
      }
    }
  }

  public final void setSequence(int n) {
    if (n != this.sequence) {
      this.sequence = n;
      this.frame = 0;
    }
  }

  public final void nextFrame() {
    this.frame++;
    if (this.frame >= this.getFrameCount()) {
      this.frame = 0;
    }
  }

  public final int getFrameCount() {
    return this.sequences[this.sequence].length;
  }

  private int frameData(int k) {
    return this.data[this.frameStart[this.sequences[this.sequence][this.frame]] + k];
  }

  public final int getWidth() {
    return this.frameData(2);
  }

  public final int getHeight() {
    return this.frameData(3);
  }

  public final void paint(Graphics g, int x, int y, Image image) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(x, y, this.getWidth(), this.getHeight());
    g.drawImage(image != null ? image : this.image, x - this.frameData(0), y - this.frameData(1), Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final int getCollisionBoxCount() {
    return this.frameData(4);
  }

  // value k (x, y, w, h) of box i; 0 when the frame lacks the box
  private int box(int i, int k) {
    return i < this.getCollisionBoxCount() ? this.frameData(5 + i * 4 + k) : 0;
  }

  public final int collisionX(int i) {
    return this.posX + this.box(i, 0);
  }

  public final int collisionY(int i) {
    return this.posY + this.box(i, 1);
  }

  public final int collisionWidth(int i) {
    return this.box(i, 2);
  }

  public final int collisionHeight(int i) {
    return this.box(i, 3);
  }

  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }
}
