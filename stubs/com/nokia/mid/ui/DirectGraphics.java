// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. It draws
// 4444 ARGB pixels through MIDP's Graphics.drawRGB, with the flips and the quarter turns
// (90, 180 or 270 in the low bits of the manipulation) that the game passes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws width x height pixels read from offset with scanlength per row. Only the 4444 ARGB
   * format is drawn. Without transparency every pixel is opaque.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format) {
    if (format != TYPE_USHORT_4444_ARGB) {
      return;
    }
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col];
        int a = transparency ? (p >> 12) & 0xF : 0xF;
        int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
        int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
        argb[sy * width + sx] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000
            | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
      }
    }
    int w = width;
    int h = height;
    // Each quarter turn is counter-clockwise and swaps the drawn width and height.
    for (int turns = (manipulation & 0x1FF) / 90; turns > 0; turns--) {
      int[] turned = new int[w * h];
      for (int row = 0; row < h; row++) {
        for (int col = 0; col < w; col++) {
          turned[(w - 1 - col) * h + row] = argb[row * w + col];
        }
      }
      argb = turned;
      int t = w;
      w = h;
      h = t;
    }
    // Only the part inside the clip is handed on: the emulator's drawRGB does not clip.
    int left = Math.max(x, g.getClipX());
    int top = Math.max(y, g.getClipY());
    int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
    if (left < right && top < bottom) {
      g.drawRGB(argb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
    }
  }
}
