package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The maps of a stage, at most two, read from /res/m.bin: 16-pixel display tiles from one tile
 * set of /res/t.bin, and collision in 8-pixel cells (0 empty, 1 wall, 2 a floor that can be
 * dropped through, 3 and 4 the other landable kinds).
 */
public final class TileMap {
  /** The collision cell: 8 pixels each way. */
  public int stepX = 8;

  public int stepY = 8;

  private int viewWidth;

  private int viewHeight;

  private int viewX;

  private int viewY;

  private int current;

  private int[] tileSetIds = new int[2];

  private int[] columns = new int[2];

  private int[] rows = new int[2];

  private byte[][] display = new byte[2][];

  private byte[][] collision = new byte[2][];

  public TileMap(int viewWidth, int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  /** Reads map mapId, and secondMapId as map 1 when layerCount is 2. */
  public final void load(int mapId, int secondMapId, int layerCount) {
    read(0, mapId);
    if (layerCount == 2) {
      read(1, secondMapId);
    }
  }

  private void read(int slot, int mapId) {
    try {
      InputStream in = GameMIDlet.openResource("/res/m.bin", mapId);
      tileSetIds[slot] = GameMIDlet.readByte(in);
      columns[slot] = GameMIDlet.readShort(in);
      rows[slot] = GameMIDlet.readShort(in);
      display[slot] = new byte[columns[slot] * rows[slot]];
      in.read(display[slot]);
      collision[slot] = new byte[columns[slot] * rows[slot] * 4];
      in.read(collision[slot]);
      TileSet.load(tileSetIds[slot]);
    } catch (Exception e) {
    }
  }

  public final void selectMap(int i) {
    current = i;
  }

  public final void release() {
    display = null;
    collision = null;
  }

  public final void setViewOrigin(int x, int y) {
    viewX = x;
    viewY = y;
  }

  /** Draws the display tiles that the view shows. Tile 0 is left empty. */
  public final void paint(Graphics g) {
    g.setClip(0, 0, viewWidth, viewHeight);
    g.setColor(0);
    g.fillRect(0, 0, viewWidth, viewHeight);
    TileSet tiles = TileSet.load(tileSetIds[current]);
    for (int row = viewY / 16; row <= (viewY + viewHeight) / 16 && row < rows[current]; row++) {
      for (int col = viewX / 16; col <= (viewX + viewWidth) / 16 && col < columns[current]; col++) {
        int tile = display[current][row * columns[current] + col] & 0xFF;
        if (tile != 0) {
          tiles.drawTile(g, col * 16 - viewX, row * 16 - viewY, tile, 0, 0, 15);
        }
      }
    }
  }

  /** Width of the current map in pixels. */
  public final int getWidth() {
    return columns[current] * 16;
  }

  /** Height of the current map in pixels. */
  public final int getHeight() {
    return rows[current] * 16;
  }

  public final int getLeft() {
    return 0;
  }

  public final int getRight() {
    return getWidth();
  }

  public final int getTop() {
    return 0;
  }

  public final int getBottom() {
    return getHeight();
  }

  /** The collision type beyond the map's edges: empty. */
  public final int outsideTile() {
    return 0;
  }

  /** The collision type of the 8-pixel cell at pixel x, y. */
  public final int getTile(int x, int y) {
    int cols = columns[current] * 2;
    if (x < 0 || y < 0 || x >= cols * 8 || y >= rows[current] * 16) {
      return outsideTile();
    }
    return collision[current][(y / 8) * cols + x / 8];
  }
}
