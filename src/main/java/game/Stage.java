package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet, the one of a sprite type: its animations with their lengths, hit and attack
 * boxes and the tile each frame shows, and the tile sets that serve as its images. Sheets are
 * read from /res/spr.bin, entry = sprite type, and kept until reloadResources.
 */
public final class Stage {
  private static Stage[] sheets = new Stage[20];

  private static boolean[] sheetUsed = new boolean[20];

  private byte[] images;

  private short[] durations;

  private short[] drawX;

  private short[] drawY;

  private short[][] frameTiles;

  public short[] offsetLeft;

  public short[] offsetRight;

  public short[] offsetTop;

  public short[] offsetBottom;

  public short[] attackLeftOffset;

  public short[] attackRightOffset;

  public short[] attackTopOffset;

  public short[] attackBottomOffset;

  public int boundLeft;

  public int boundRight;

  public int boundTop;

  public int boundBottom;

  private Stage() {}

  public static final Stage getSpriteData(int type) {
    return sheets[type];
  }

  /** Starts a loading round: nothing is in use until this stage's types ask for it. */
  public static final void beginLoading() {
    TileSet.clearUsage();
    for (int i = 0; i < sheetUsed.length; i++) {
      sheetUsed[i] = false;
    }
  }

  /** Loads the sheet of type if it is not held yet, and the tile sets it draws with. */
  public static final void loadResources(int type) {
    sheetUsed[type] = true;
    if (sheets[type] == null) {
      sheets[type] = read(type);
    }
    for (int i = 0; i < sheets[type].images.length; i++) {
      TileSet.load(sheets[type].images[i]);
    }
  }

  /** Ends a loading round: sheets and tile sets the new stage did not ask for are released. */
  public static final void reloadResources() {
    for (int i = 0; i < sheets.length; i++) {
      if (!sheetUsed[i]) {
        sheets[i] = null;
      }
    }
    TileSet.evictUnused();
  }

  private static Stage read(int type) {
    Stage sheet = new Stage();
    try {
      InputStream in = GameMIDlet.openResource("/res/spr.bin", type);
      sheet.images = new byte[GameMIDlet.readByte(in)];
      in.read(sheet.images);
      sheet.boundLeft = GameMIDlet.readShort(in);
      sheet.boundRight = GameMIDlet.readShort(in);
      sheet.boundTop = GameMIDlet.readShort(in);
      sheet.boundBottom = GameMIDlet.readShort(in);
      int count = GameMIDlet.readByte(in);
      sheet.durations = new short[count];
      sheet.drawX = new short[count];
      sheet.drawY = new short[count];
      sheet.frameTiles = new short[count][];
      sheet.offsetLeft = new short[count];
      sheet.offsetRight = new short[count];
      sheet.offsetTop = new short[count];
      sheet.offsetBottom = new short[count];
      sheet.attackLeftOffset = new short[count];
      sheet.attackRightOffset = new short[count];
      sheet.attackTopOffset = new short[count];
      sheet.attackBottomOffset = new short[count];
      for (int i = 0; i < count; i++) {
        sheet.offsetLeft[i] = GameMIDlet.readShort(in);
        sheet.offsetRight[i] = GameMIDlet.readShort(in);
        sheet.offsetTop[i] = GameMIDlet.readShort(in);
        sheet.offsetBottom[i] = GameMIDlet.readShort(in);
        sheet.attackLeftOffset[i] = GameMIDlet.readShort(in);
        sheet.attackRightOffset[i] = GameMIDlet.readShort(in);
        sheet.attackTopOffset[i] = GameMIDlet.readShort(in);
        sheet.attackBottomOffset[i] = GameMIDlet.readShort(in);
        sheet.drawX[i] = GameMIDlet.readShort(in);
        sheet.drawY[i] = GameMIDlet.readShort(in);
        sheet.durations[i] = GameMIDlet.readShort(in);
        sheet.frameTiles[i] = new short[sheet.durations[i]];
        for (int f = 0; f < sheet.durations[i]; f++) {
          sheet.frameTiles[i][f] = GameMIDlet.readShort(in);
        }
      }
    } catch (Exception e) {
    }
    return sheet;
  }

  /** The number of animations. */
  public final int frameCount() {
    return durations.length;
  }

  /** The number of frames animation i runs for. */
  public final short frameDuration(int i) {
    return durations[i];
  }

  public final int imageCount() {
    return images.length;
  }

  /**
   * Draws frame of the animation in the low 16 bits of flags, its origin at x, y, mirrored by
   * flag bits 31 and 30.
   */
  public final void draw(Graphics g, int x, int y, int flags, int frame, int imageIndex,
      int paletteIndex, int alpha) {
    int anim = flags & 0xFFFF;
    int dx = (flags & 0x80000000) != 0 ? -drawX[anim] : drawX[anim];
    int dy = (flags & 0x40000000) != 0 ? -drawY[anim] : drawY[anim];
    TileSet.load(images[imageIndex]).drawTile(g, x + dx, y + dy,
        frameTiles[anim][frame] | (flags & 0xC0000000), paletteIndex, 0, alpha);
  }
}
