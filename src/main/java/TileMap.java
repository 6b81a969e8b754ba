/*
 * Shows a tile map on a fixed-size screen in two ways. drawBackground copies from an off-screen
 * ring buffer that is one margin larger than the screen, rounded up to whole tiles. drawMap draws
 * a chosen layer straight from the tileset at the camera position. loadMap reads the layers from a
 * resource, keeps the tileset, and when asked pre-renders the buffer and scrolls it to the camera.
 * After that, scrollBy redraws only the single tile column or row that scrolling exposes, at its
 * wrapped place in the buffer. move shifts the camera and the scroll together, in the direction
 * chosen by moveState.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Screen width rounded up to whole tiles plus the margin. This is the width of the ring buffer.
    */
   private final int paddedWidth;
   private final int paddedHeight;
   private final int viewCols;
   private final int viewRows;
   private final int screenWidth;
   private final int screenHeight;
   /**
    * Distance, in pixels, the scroll may run past the buffer's left or top edge before a new
    * column or row is drawn in.
    */
   private final int margin;
   int tileSize;
   /**
    * Wrap-around buffer: map pixel x is stored at buffer x modulo paddedWidth, and the same for y.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Number of tiles across the tileset image, used to turn a tile number into a cell in the
    * tileset.
    */
   private int tilesPerRow;
   int mapCols;
   int mapRows;
   /**
    * Largest scroll values, so that the screen never shows past the right or bottom of the map;
    * renderTiles recomputes them.
    */
   private int maxScrollX;
   private int maxScrollY;
   private int scrollX;
   private int scrollY;
   /**
    * Map pixel position of the buffer's top-left tile. It stays a multiple of tileSize because it
    * only changes by whole tiles.
    */
   private int bufferOriginX;
   private int bufferOriginY;
   private Image tileset;
   /**
    * Indexed [layer][row][column]. A value v picks tileset cell v-1; drawMap skips 0.
    */
   byte[][][] tiles;
   /**
    * Camera position in map pixels, used by drawMap and moved by move.
    */
   int cameraX;
   int cameraY;
   private int scrollStep;
   private byte layer = 0;
   /**
    * Direction code read by move: 10 up, 20 down, 30 left, 40 right; any other value does nothing.
    */
   byte moveState;

   /**
    * originX and originY are not read.
    */
   public TileMap(int screenWidth, int screenHeight, int originX, int originY) {
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.scrollStep = 8;
      this.tileSize = 16;
      this.margin = 32;

      int size;
      // Rounds the screen size up to a multiple of the tile size. A 176 px width stays 176, giving
      // paddedWidth 208 and viewCols 13; a 220 px height becomes 224, giving paddedHeight 256 and
      // viewRows 16.
      for(size = 0; size < this.screenWidth; size += this.tileSize) {
      }

      this.paddedWidth = this.margin + size;

      for(size = 0; size < this.screenHeight; size += this.tileSize) {
      }

      this.paddedHeight = this.margin + size;
      this.viewCols = this.paddedWidth / this.tileSize;
      this.viewRows = this.paddedHeight / this.tileSize;
   }

   /**
    * Fills the whole buffer from the map's top-left corner and resets the scroll limits. It has to
    * run after loadMap has set the map size, tiles and tilesPerRow.
    */
   private void renderTiles() {
      this.maxScrollX = Math.max(0, this.mapCols * this.tileSize - this.screenWidth);
      this.maxScrollY = Math.max(0, this.mapRows * this.tileSize - this.screenHeight);
      int y = 0;
      int offsetX = 0;
      int offsetY = 0;
      int x = 0;
      this.bufferGraphics.setColor(0);
      // The black fill is what remains in cells where no tile image lands. A tile value of 0 gives
      // an x offset of -16, which pushes the tileset just outside the cell's clip.
      this.bufferGraphics.fillRect(0, 0, this.mapCols << 4, this.mapRows << 4);

      for(int row = 0; row < this.viewRows; ++row) {
         for(int column = 0; column < this.viewCols; ++column) {
            // Buffer cells beyond the map use offset 0, which is the tileset's first cell. With 8
            // tiles per row, tile 11 is cell 10, so the offsets are (32, 16).
            offsetX = this.tileOffsetX(row, column);
            offsetY = this.tileOffsetY(row, column);
            x = column * this.tileSize;
            y = row * this.tileSize;
            this.bufferGraphics.setClip(x, y, this.tileSize, this.tileSize);
            this.bufferGraphics.drawImage(this.tileset, x - offsetX, y - offsetY, 0);
         }
      }

   }

   /**
    * The x, y and layerIndex arguments are not read. The buffer is split at its wrap point, and
    * the four pieces (main, right, bottom, corner) are placed to cover the screen.
    */
   public final void drawBackground(Graphics g, int x, int y, int layerIndex) {
      if (this.layer != 0) {
         this.layer = 0;
      }

      // Example: paddedWidth 208, scrollX 250 gives srcX 42 and firstWidth 166, so buffer columns
      // 0..9 fill screen x 166..175.
      int srcX = this.scrollX % this.paddedWidth;
      int srcY = this.scrollY % this.paddedHeight;
      int firstWidth = this.paddedWidth - srcX;
      int firstHeight = this.paddedHeight - srcY;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // drawTransformed draws the whole buffer at an offset, so each piece ends where the buffer
      // itself ends. The widths and heights passed here only decide whether a piece is drawn at
      // all.
      drawTransformed(g, this.buffer, srcX, srcY, firstWidth, firstHeight, 0, 0, 0, 0);
      drawTransformed(g, this.buffer, 0, srcY, this.screenWidth - firstWidth, firstHeight, 0, firstWidth, 0, 0);
      drawTransformed(g, this.buffer, srcX, 0, firstWidth, this.screenHeight - firstHeight, 0, 0, firstHeight, 0);
      drawTransformed(g, this.buffer, 0, 0, this.screenWidth - firstWidth, this.screenHeight - firstHeight, 0, firstWidth, firstHeight, 0);
   }

   /**
    * Moves the scroll position. Whenever the position crosses a tile boundary past the margin, one
    * column or row is redrawn so that the buffer keeps covering the view.
    */
   private void scrollBy(int dx, int dy) {
      int newX = dx + this.scrollX;
      int newY = dy + this.scrollY;
      // A move that would make either coordinate negative is ignored completely. Over the limit,
      // only the axis that is checked first is clamped, and no buffer update happens in that call.
      if (newX >= 0 && newY >= 0) {
         if (newX > this.maxScrollX) {
            this.scrollX = this.maxScrollX;
         } else if (newY > this.maxScrollY) {
            this.scrollY = this.maxScrollY;
         } else {
            this.scrollX = newX;
            this.scrollY = newY;
            // Redraws the column just past the buffer's right edge into the slot of the column
            // leaving on the left, then advances the origin. With origin 0 and newX 40, column 13
            // goes to buffer x 0 and the origin becomes 16.
            if (newX > this.bufferOriginX + this.margin) {
               int column;
               if ((column = (this.bufferOriginX + this.paddedWidth) / this.tileSize) < this.mapCols) {
                  this.drawColumn(column, this.getRow(), this.getRowsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
                  this.bufferOriginX += this.tileSize;
               }
            }

            // Going left, the origin moves back first, so that getColumn and getPixelOffsetX refer
            // to the new leftmost column, whose slot wraps onto the old rightmost one.
            if (newX < this.bufferOriginX) {
               this.bufferOriginX -= this.tileSize;
               this.drawColumn(this.getColumn(), this.getRow(), this.getRowsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
            }

            // Rows follow the same rule as columns, using the vertical margin and the map row
            // count.
            if (newY > this.bufferOriginY + this.margin) {
               int row;
               if ((row = (this.bufferOriginY + this.paddedHeight) / this.tileSize) < this.mapRows) {
                  this.drawRow(this.getColumn(), row, this.getColumnsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
                  this.bufferOriginY += this.tileSize;
               }
            }

            if (newY < this.bufferOriginY) {
               this.bufferOriginY -= this.tileSize;
               this.drawRow(this.getColumn(), this.getRow(), this.getColumnsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
            }

         }
      }
   }

   /**
    * Cells outside the map return 0, which selects the tileset's top-left cell.
    */
   private int tileOffsetX(int row, int column) {
      return row < this.mapRows && column < this.mapCols ? (this.tiles[this.layer][row][column] - 1) % this.tilesPerRow * this.tileSize : 0;
   }

   private int tileOffsetY(int row, int column) {
      return row < this.mapRows && column < this.mapCols ? (this.tiles[this.layer][row][column] - 1) / this.tilesPerRow * this.tileSize : 0;
   }

   /**
    * Copies part of an image onto g and restores g's clip afterwards. The anchor and transform
    * arguments are not read.
    */
   private void drawTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int anchor, int destX, int destY, int transform) {
      if (width > 0 && height > 0) {
         // Parts larger than the screen are cut down to the screen size.
         if (width > this.screenWidth) {
            width = this.screenWidth;
         }

         if (height > this.screenHeight) {
            height = this.screenHeight;
         }

         // only the identity mode is used; the other modes copy pixel by pixel
         int mode = 0;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int regionX = 0;
         int regionY = 0;
         int imageWidth = image.getWidth();
         int imageHeight = image.getHeight();
         switch(mode) {
         case 0:
            // The whole image is drawn shifted, so that source point (srcX, srcY) lands at (destX,
            // destY). The caller's clip limits what shows.
            g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
         case 1:
            regionX = srcX;
            regionY = imageHeight - (srcY + height);
            break;
         case 2:
            regionX = imageWidth - (srcX + width);
            regionY = srcY;
            break;
         case 3:
            regionX = imageWidth - (srcX + width);
            regionY = imageHeight - (srcY + height);
            break;
         case 4:
            regionX = srcY;
            regionY = srcX;
            break;
         case 5:
            regionX = imageHeight - (srcY + height);
            regionY = srcX;
            break;
         case 6:
            regionX = srcY;
            regionY = imageWidth - (srcX + width);
            break;
         case 7:
            regionX = imageHeight - (srcY + height);
            regionY = imageWidth - (srcX + width);
         }

         int originX = destX - regionX;
         int originY = destY - regionY;
         int clipLeft = g.getClipX();
         int clipTop = g.getClipY();
         int clipRight = g.getClipX() + g.getClipWidth();
         int clipBottom = g.getClipY() + g.getClipHeight();
         if ((4 & mode) != 0) {
            int swap = imageWidth;
            imageWidth = imageHeight;
            imageHeight = swap;
         }

         int skipX = Math.max(0, clipLeft - originX);
         int skipY = Math.max(0, clipTop - originY);
         int startX = Math.max(clipLeft, originX);
         int startY = Math.max(clipTop, originY);
         int right = originX + imageWidth;
         int bottom = originY + imageHeight;
         int visibleWidth = imageWidth - skipX;
         int visibleHeight = imageHeight - skipY;
         int columns = visibleWidth - Math.max(0, right - clipRight);
         int rows = visibleHeight - Math.max(0, bottom - clipBottom);
         int pixelX = 0;
         int pixelY = 0;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               switch(mode) {
               case 1:
                  pixelX = skipX + column;
                  pixelY = imageHeight - 1 - row - skipY;
                  break;
               case 2:
                  pixelX = imageWidth - 1 - column - skipX;
                  pixelY = skipY + row;
                  break;
               case 3:
                  pixelX = imageWidth - 1 - column - skipX;
                  pixelY = imageHeight - 1 - row - skipY;
                  break;
               case 4:
                  pixelX = skipY + row;
                  pixelY = skipX + column;
                  break;
               case 5:
                  pixelX = skipY + row;
                  pixelY = imageWidth - 1 - column - skipX;
                  break;
               case 6:
                  pixelX = imageHeight - 1 - row - skipY;
                  pixelY = skipX + column;
                  break;
               case 7:
                  pixelX = imageHeight - 1 - row - skipY;
                  pixelY = imageWidth - 1 - column - skipX;
               }

               g.setClip(startX + column, startY + row, 1, 1);
               g.drawImage(image, startX + column - pixelX, startY + row - pixelY, Graphics.TOP | Graphics.LEFT);
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Draws one map column into one buffer column, wrapping at the bottom. Example: paddedHeight
    * 256, origin y 48 gives pixelY 48 and rowsLeft 13, so 13 rows fill y 48..240 and the last 3
    * fill y 0..32.
    */
   private void drawColumn(int column, int row, int rowsLeft, int pixelX, int pixelY) {
      int i;
      for(i = 0; i < rowsLeft; ++i) {
         int offsetX = this.tileOffsetX(row + i, column);
         int offsetY = this.tileOffsetY(row + i, column);
         int y = i * this.tileSize + pixelY;
         this.bufferGraphics.setClip(pixelX, y, this.tileSize, this.tileSize);
         this.bufferGraphics.drawImage(this.tileset, pixelX - offsetX, y - offsetY, 0);
      }

      // The rows past the bottom of the buffer wrap around to y 0 and go on from there.
      for(i = rowsLeft; i < this.viewRows; ++i) {
         int offsetX = this.tileOffsetX(row + i, column);
         int offsetY = this.tileOffsetY(row + i, column);
         int y = (i - rowsLeft) * this.tileSize;
         this.bufferGraphics.setClip(pixelX, y, this.tileSize, this.tileSize);
         this.bufferGraphics.drawImage(this.tileset, pixelX - offsetX, y - offsetY, 0);
      }

   }

   /**
    * Draws one map row into one buffer row, wrapping at the right edge like drawColumn.
    */
   private void drawRow(int column, int row, int columnsLeft, int pixelX, int pixelY) {
      int i;
      for(i = 0; i < columnsLeft; ++i) {
         int offsetX = this.tileOffsetX(row, column + i);
         int offsetY = this.tileOffsetY(row, column + i);
         int x = i * this.tileSize + pixelX;
         this.bufferGraphics.setClip(x, pixelY, this.tileSize, this.tileSize);
         this.bufferGraphics.drawImage(this.tileset, x - offsetX, pixelY - offsetY, 0);
      }

      for(i = columnsLeft; i < this.viewCols; ++i) {
         int offsetX = this.tileOffsetX(row, column + i);
         int offsetY = this.tileOffsetY(row, column + i);
         int x = (i - columnsLeft) * this.tileSize;
         this.bufferGraphics.setClip(x, pixelY, this.tileSize, this.tileSize);
         this.bufferGraphics.drawImage(this.tileset, x - offsetX, pixelY - offsetY, 0);
      }

   }

   /**
    * Map column under the buffer's left edge. It is exact because bufferOriginX is always
    * tile-aligned.
    */
   private int getColumn() {
      return this.bufferOriginX / this.tileSize;
   }

   private int getRow() {
      return this.bufferOriginY / this.tileSize;
   }

   /**
    * Where that column sits inside the wrapped buffer.
    */
   private int getPixelOffsetX() {
      return this.bufferOriginX % this.paddedWidth;
   }

   private int getPixelOffsetY() {
      return this.bufferOriginY % this.paddedHeight;
   }

   /**
    * Number of tile rows from the buffer's wrap point to its bottom edge. With origin y 48 and
    * paddedHeight 256 this is 13.
    */
   private int getRowsLeft() {
      return (this.paddedHeight - this.bufferOriginY % this.paddedHeight) / this.tileSize;
   }

   private int getColumnsLeft() {
      return (this.paddedWidth - this.bufferOriginX % this.paddedWidth) / this.tileSize;
   }

   /**
    * Scrolls in scrollStep steps instead of one jump, because scrollBy redraws at most one column
    * per call. cameraX 20 takes three steps, reaching scroll 24.
    */
   private void prefetchHorizontal() {
      for(int x = 0; x < this.cameraX; x += this.scrollStep) {
         this.scrollBy(this.scrollStep, 0);
      }

   }

   private void prefetchVertical() {
      for(int y = 0; y < this.cameraY; y += this.scrollStep) {
         this.scrollBy(0, this.scrollStep);
      }

   }

   /**
    * Clears the map state, reads the header and the tile layers, and keeps the tileset. If
    * prerender is set, it also renders the buffer and scrolls it to the camera.
    */
   public final void loadMap(String name, Image tileImage, int layers, boolean prerender) {
      this.mapRows = 0;
      this.mapCols = 0;
      this.tiles = null;
      this.tileset = null;

      try {
         // The leading slash makes the name resolve from the root of the class path, not from this
         // class's package.
         InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
         DataInputStream stream = new DataInputStream(input);
         byte[] header = new byte[2];
         stream.readFully(header);
         // The header holds two signed bytes: the column count, then the row count.
         this.mapCols = header[0];
         this.mapRows = header[1];
         // The array starts with two unused bytes, which is why the copy below adds 2 to each
         // index.
         byte[] data = new byte[this.mapRows * this.mapCols * layers + 2];
         stream.readFully(data, 2, this.mapRows * this.mapCols * layers);
         this.tiles = new byte[layers][this.mapRows][this.mapCols];

         for(byte layerIndex = 0; layerIndex < layers; ++layerIndex) {
            for(int row = 0; row < this.mapRows; ++row) {
               for(int column = 0; column < this.mapCols; ++column) {
                  // Data is stored layer by layer, then row by row. Example: 10 columns and 8
                  // rows, layer 1, row 2, column 3 reads data[3+2+20+80] = data[105].
                  this.tiles[layerIndex][row][column] = data[column + 2 + row * this.mapCols + layerIndex * this.mapCols * this.mapRows];
               }
            }
         }

         // tileset was set to null above, so a non-null tileImage is always kept here.
         if (this.tileset == null && tileImage != null) {
            this.tileset = tileImage;
            this.tilesPerRow = this.tileset.getWidth() / this.tileSize;
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("map.load");
      }

      if (prerender) {
         // The buffer and its Graphics are made on first use and reused by later loads.
         if (this.buffer == null) {
            this.buffer = Image.createImage(this.paddedWidth, this.paddedHeight);
         }

         if (this.bufferGraphics == null) {
            this.bufferGraphics = this.buffer.getGraphics();
         }

         // Order matters: the buffer is filled from the origin first, then the prefetch calls
         // scroll it to the camera.
         this.renderTiles();
         this.prefetchHorizontal();
         this.prefetchVertical();
      }

   }

   /**
    * Draws the tiles of one layer that the camera can see, straight from the tileset. The left
    * argument is not read.
    */
   public final void drawMap(Graphics g, int left, int top, int layerIndex) {
      int extraRow = 1;
      int extraColumn = 1;
      // The extra column covers a partly visible tile when the camera is not tile-aligned. It is
      // dropped when the camera is at the right edge of the map, or when the map is exactly as
      // wide as the screen.
      if (this.cameraX == (this.mapCols << 4) - this.screenWidth || (this.mapCols << 4) - this.screenWidth == 0) {
         extraColumn = 0;
      }

      if (this.cameraY == (this.mapRows << 4) - this.screenHeight || (this.mapRows << 4) - this.screenHeight == 0) {
         extraRow = 0;
      }

      // Example: cameraX 20 with a 176 px screen covers columns 1 through 12, that is map pixels
      // 16..207 for screen span 20..195.
      for(int row = this.cameraY / this.tileSize; row < (this.cameraY + this.screenHeight) / this.tileSize + extraRow; ++row) {
         for(int column = this.cameraX / this.tileSize; column < (this.cameraX + this.screenWidth) / this.tileSize + extraColumn; ++column) {
            // Tile 0 is skipped, so whatever is already on g shows through there.
            if (row >= 0 && column >= 0 && row < this.mapRows && column < this.mapCols && this.tiles[layerIndex][row][column] != 0) {
               g.setClip(column * this.tileSize - this.cameraX, row * this.tileSize - this.cameraY + top, this.tileSize, this.tileSize);
               if (this.tileset != null) {
                  g.drawImage(this.tileset, column * this.tileSize - this.cameraX - (this.tiles[layerIndex][row][column] - 1) % this.tilesPerRow * this.tileSize, row * this.tileSize - this.cameraY + top - (this.tiles[layerIndex][row][column] - 1) / this.tilesPerRow * this.tileSize, 0);
               }
            }
         }
      }

      // Leaves g with a full-screen clip for the next drawing.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Moves the camera one step in the moveState direction, stopping at the map edges. With
    * keepMargin set, it also keeps a gap of one step from the edge.
    */
   public final void move(int step, int viewWidth, int viewHeight, boolean keepMargin) {
      int edge = 0;
      if (keepMargin) {
         edge = step;
      }

      switch(this.moveState) {
      case 10:
         if (this.cameraY > edge) {
            this.cameraY -= step;
         }

         // The scroll is updated even when the camera did not move. scrollBy applies its own
         // limits.
         this.scrollBy(0, -step);
         break;
      case 20:
         if (this.mapRows * this.tileSize - this.cameraY - edge > viewHeight) {
            this.cameraY += step;
         }

         this.scrollBy(0, step);
         break;
      case 30:
         if (this.cameraX > edge) {
            this.cameraX -= step;
         }

         this.scrollBy(-step, 0);
         break;
      case 40:
         if (this.mapCols * this.tileSize - this.cameraX - edge > viewWidth) {
            this.cameraX += step;
         }

         this.scrollBy(step, 0);
      }

   }
}
