/*
 * Runs the game as a full-screen canvas whose paint method is also its state machine. A background
 * thread requests a repaint about every 80 to 100 ms, and each paint call advances whichever
 * screen `state` selects: splash logos, title, menu, help, about, high scores, story pages, stage
 * loading, play through StageManager, and the result screens. Key presses are mapped to bit codes
 * and stored in a small ring buffer that the screens poll; during play they also go to the player.
 * The camera is kept in fixed point and follows the player or a set target, clamped to the map.
 * The level-end methods update the score records through GameMIDlet before switching to a result
 * state.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas
  implements Runnable
{
  /**
   * Indexed by menuIndex. Entry 8 replaces entry 3 as the sound label while settings[1] is 0, and
   * entry 0 can only be reached when menuMin is 0 after a pause.
   */
  public static final String[] menuLabels = { "返回游戏", "新游戏", "继续", "声音 开", "最高分", "帮助", "关于", "退出", "声音 关" };

  /**
   * Indexed by a stageGroups value; a prologue in state 12 shows pages 0 to pageCounts-1 before
   * loading starts.
   */
  public static final int[] pageCounts = { 2, 2, 2, 2, 1 };

  /**
   * Maps each level 0..8 to the prologue text group that it loads and to its page count.
   */
  public static final int[] stageGroups = { 0, 0, 1, 1, 2, 2, 3, 3, 3 };

  /**
   * Per level, whether starting it shows prologue pages (state 12) before loading (state 3).
   */
  public static final boolean[] stageHasStory = { true, false, true, false, true, false, true, false, false };

  // camera position and movement are kept in fixed point, 10 fractional bits
  private int camX;

  private int camY;

  /**
   * Camera step for the current update, in fixed point: 0 or ±10240, which is 10 pixels.
   */
  private int camVelX;

  private int camVelY;

  /**
   * Fixed-point camera goal; updateCameraTarget recomputes it from the player unless hasTarget is
   * set.
   */
  private int targetX;

  private int targetY;

  private boolean hasTarget;

  /**
   * Frame or step counter shared by many states: splash frame, loading step, story page index,
   * first help line and result-screen timer.
   */
  private int tick;

  public int currentLevel;

  /**
   * Last mapped key while it is held; keyReleased sets it back to 0.
   */
  private int keyState;

  // volatile: the constructor sets it after run() has started; a stale false froze the splash.
  private volatile boolean running;

  // volatile: run() spins on it while paint runs on the event thread, and must see it clear.
  private volatile boolean painting;

  /**
   * True only in the frame where runStageStep finishes its last step; state 3 then switches to
   * play.
   */
  private boolean startRequested;

  /**
   * Whether a stage has ever been loaded, so runStageStep can reuse it when the same level is
   * requested.
   */
  private boolean stageLoaded;

  private long startTime;

  /**
   * Screen codes: 0 splash, 1 title, 2 menu, 3 loading, 4 play, 5 level cleared, 6 failed, 8
   * ending story, 9 help, 10 about, 11 high scores, 12 prologue, 13 game over, 14 time up, 15 no
   * saved game.
   */
  public int state;

  /**
   * Counts paint calls; the menu arrows use it to blink.
   */
  public int frameCount;

  public int menuIndex;

  /**
   * menuMin is 1 normally and 0 after a pause, which adds the resume entry.
   */
  public int menuMin;

  public int menuMax;

  /**
   * Phase of a story page: 0 fade in, 1 hold, 2 fade out, 3 next page or leave.
   */
  public int subState;

  public int animTimer;

  /**
   * 0 lets the menu take input; 1 slides the label 10 pixels per frame toward x = 88 and ignores
   * keys until it arrives.
   */
  public int scrollMode;

  /**
   * X of the menu label; a start of 38 or 138 reaches 88 in five frames.
   */
  public int scrollOffset;

  /**
   * run() loops while this is non-null; stop() clears it.
   */
  protected Thread thread;

  protected GameMIDlet midlet;

  private Image backImage;

  public TileSet tiles;

  /**
   * Text for the current text screen; the screens drop it when they return to the menu.
   */
  private String text;

  /**
   * One 176×20 pixel band (3520 shorts) that drawPattern fills and blits down the screen.
   */
  private static short[] rowBuffer;

  // ring buffer of the last three mapped key codes
  private static int[] keyQueue;

  private static int keyReadPos;

  private static int keyWritePos;

  public GameScreen(GameMIDlet midlet)
  {
    this.midlet = midlet;
    this.thread = new Thread(this);
    this.thread.start();
    this.running = true;
    this.painting = false;
    this.state = 0;
  }

  public final void setTarget(int x, int y) {
    targetX = x;
    targetY = y;
    hasTarget = true;
  }

  public final void clearTarget() {
    hasTarget = false;
  }

  /**
   * Handles one polled key. Codes 1 and 2 move the selection, wrapping within menuMin..menuMax, so
   * left from 1 with bounds 1..7 selects 7. Codes 16 and 262144 activate the selected entry.
   * Returns true only on exit, so paint can return at once.
   */
  public final boolean updateMenu() {
    int keys = pollKey();
    if (keys == 1) {
      menuIndex -= 1;
      if (menuIndex < menuMin) {
        menuIndex = menuMax;
      }
      scrollOffset = 38;
      scrollMode = 1;
    } else if (keys == 2) {
      menuIndex += 1;
      if (menuIndex > menuMax) {
        menuIndex = menuMin;
      }
      scrollOffset = 138;
      scrollMode = 1;
    }
    else if ((keys == 16) || (keys == 262144))
      switch (menuIndex) {
      // New game always starts at level 0, whose prologue is shown.
      case 1:
        currentLevel = 0;
        tick = 0;
        subState = 0;
        animTimer = 15;
        text = GameMIDlet.loadText("/res/prologue.bin", stageGroups[currentLevel]);
        state = 12;
        clearKeys();
        break;
      case 2:
        // Record 0 holds the level saved by completeLevel; 0 is treated as no saved game and opens
        // state 15.
        tick = 0;
        currentLevel = GameMIDlet.getRecord(0);
        if (currentLevel == 0) {
          state = 15;
        } else if (stageHasStory[currentLevel]) {
          subState = 0;
          animTimer = 15;
          text = GameMIDlet.loadText("/res/prologue.bin", stageGroups[currentLevel]);
          state = 12;
        } else {
          state = 3;
        }clearKeys();
        break;
      case 5:
        text = GameMIDlet.loadText("/res/string.bin", 0);
        tick = 0;
        state = 9;
        clearKeys();
        break;
      case 6:
        text = GameMIDlet.loadText("/res/string.bin", 1);
        state = 10;
        clearKeys();
        break;
      case 7:
        midlet.notifyDestroyed();
        return true;
      case 4:
        state = 11;
        clearKeys();
        break;
      // Flips the sound setting in place; the menu stays active with no slide.
      case 3:
        GameMIDlet.settings[1] ^= 1;
        break;
      // Resume, reachable only when menuMin is 0 after a pause.
      case 0:
        state = 4;
        clearKeys();
        // startTime is set when play is paused or the screen is hidden. This adds the time spent
        // in the pause menu to StageManager's lastSecondMillis.
        long elapsed = System.currentTimeMillis() - startTime;
        StageManager.getInstance().lastSecondMillis += elapsed;
      }
    return false;
  }

  /**
   * Each call draws and advances one frame. painting is raised for the duration so that run() does
   * not request another repaint meanwhile, and any exception ends the frame silently.
   */
  public final void paint(Graphics g)
  {
    frameCount += 1;
    painting = true;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    try {
      switch (state)
      {
      // Splash sequence timed by tick: frame 1 loads assets and the first logo, 11 and 22 draw the
      // next screens, and 28 loads the title image and moves to state 1.
      case 0:
        tick += 1;
        g.setClip(0, 0, 176, 208);
        if (tick == 1) {
          loadAssets();
          backImage = GameMIDlet.loadImage("/res/logo.bin", 0);
          g.drawImage(backImage, 88, 60, 17);
          g.setColor(238, 25, 33);
          g.drawString("移动互连 无限可能", 88, 122, 17);
        } else if (tick == 11) {
          g.setColor(16777215);
          g.fillRect(0, 0, 176, 208);
          backImage = GameMIDlet.loadImage("/res/logo.bin", 1);
          g.drawImage(backImage, 15, 15, 20);
          backImage = GameMIDlet.loadImage("/res/logo.bin", 2);
          g.drawImage(backImage, 36, 103, 20);
          g.setColor(155, 166, 173);
          g.drawString("星河互动代理发行", 64, 139, 20);
        } else if (tick == 22) {
          g.setColor(16777215);
          g.fillRect(0, 0, 176, 208);
          backImage = GameMIDlet.loadImage("/res/logo.bin", 3);
          g.drawImage(backImage, (176 - backImage.getWidth()) / 2, (208 - backImage.getHeight()) / 2, 20);
        } else if (tick == 28) {
          backImage = GameMIDlet.loadImage("/res/logo.bin", 4);
          tick = 0;
          state = 1;
          GameMIDlet.playSound(0, 0, 160);
          animTimer = 15;
        }
        break;
      // Draws the title under a black overlay whose alpha falls from 14, and waits until
      // GameMIDlet reports ready before opening the menu.
      case 1:
        g.drawImage(backImage, 0, 0, 20);
        animTimer -= 1;
        if (animTimer > 0) {
          drawPattern(g, 0, animTimer);
        }
        if (GameMIDlet.isReady()) {
          currentLevel = 0;
          tick = 0;
          stageLoaded = false;
          menuMin = 1;
          menuMax = 7;
          menuIndex = 1;
          state = 2;
          scrollOffset = 88;
          scrollMode = 0;
          clearKeys();
        }
        break;
      case 2:
        g.setClip(0, 0, 176, 208);
        g.drawImage(backImage, 0, 0, 20);
        switch (scrollMode) {
        case 0:
          if (updateMenu())
            return;
          break;
        case 1:
          if (scrollOffset < 88)
            scrollOffset += 10;
          else if (scrollOffset > 88)
            scrollOffset -= 10;
          else {
            scrollMode = 0;
            clearKeys();
          }
          break;
        }
        // Every two frames the arrows move 2 pixels, closer together and then back out, so they
        // appear to pulse.
        if (frameCount % 4 > 1) {
          tiles.drawTile(g, 42, 177, 62, 0, 0, 0);
          tiles.drawTile(g, 128, 177, 61, 0, 0, 0);
        } else {
          tiles.drawTile(g, 40, 177, 62, 0, 0, 0);
          tiles.drawTile(g, 130, 177, 61, 0, 0, 0);
        }
        g.setColor(217, 193, 76);
        // The clip limits the sliding label to a 68-pixel box around x = 88.
        g.setClip(54, 0, 68, 208);
        if ((menuIndex == 3) && (GameMIDlet.settings[1] == 0))
          drawText(g, menuLabels[8], scrollOffset, 175, 17);
        else
          drawText(g, menuLabels[menuIndex], scrollOffset, 175, 17);
        break;
      // Shows 12 lines starting at line tick. The left soft key adds 12 and wraps past 15, so tick
      // goes 0, 12, then 24 becomes 0, giving two pages.
      case 9:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        drawTextLinesLimited(g, text, 10, 10, tick, 12, 14, 20);
        if (tick > 11)
          drawText(g, "首页", 5, 188, 20);
        else {
          drawText(g, "下一页", 5, 188, 20);
        }drawText(g, "返回", 142, 188, 20);
        int key = pollKey();
        if (key == 262144) {
          tick += 12;
          clearKeys();
          if (tick > 15)
            tick = 0; 
        }
        else if (key == 524288) {
          tick = 0;
          state = 2;
          text = null;
          clearKeys();
        }
        break;
      case 10:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        drawTextLines(g, text, 10, 10, 15);
        drawText(g, "返回", 142, 188, 20);
        if (pollKey() == 524288) {
          state = 2;
          text = null;
          clearKeys();
        }
        break;
      case 4:
        StageManager.getInstance().update();
        StageManager.getInstance().render(g);
        break;
      // runStageStep raises tick before drawing, so the bar shows steps 1 to 6. At tick 3 the line
      // ends at 3*148/6+3 = 77.
      case 3:
        runStageStep(currentLevel);
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        drawText(g, "第 " + (currentLevel + 1) + " 关", 88, 60, 17);
        g.setColor(217, 193, 76);
        g.drawRect(12, 168, 151, 6);
        g.setColor(0);
        g.fillRect(13, 169, 150, 5);
        g.setColor(65280);
        g.drawLine(14, 170, tick * 148 / 6 + 3, 170);
        g.setColor(47872);
        g.drawLine(14, 171, tick * 148 / 6 + 3, 171);
        g.setColor(30464);
        g.drawLine(14, 172, tick * 148 / 6 + 3, 172);
        if (startRequested) {
          tick = 0;
          state = 4;
        }
        break;
      // Frames 1 to 15 draw the stage under a darkening overlay, frames 16 to 25 show only the
      // text, and later frames open the next level. completeLevel has already raised currentLevel,
      // so after clearing level index 2 the text shows 3, the 1-based number of the level just
      // cleared.
      case 5:
        tick += 1;
        if (tick < 16) {
          StageManager.getInstance().render(g);
          drawPattern(g, 0, tick);
        } else if (tick > 25) {
          tick = 0;
          if (stageHasStory[currentLevel]) {
            subState = 0;
            animTimer = 15;
            text = GameMIDlet.loadText("/res/prologue.bin", stageGroups[currentLevel]);
            state = 12;
          } else {
            state = 3;
          }
          clearKeys();
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(217, 193, 76);
        g.drawString("通过第" + currentLevel + "关", 88, 60, 17);
        break;
      case 6:
        tick += 1;
        if (tick < 16) {
          StageManager.getInstance().render(g);
          drawPattern(g, 0, tick);
        } else if (tick > 25) {
          state = 2;
          tick = 0;
          clearKeys();
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(217, 193, 76);
        g.drawString("游戏失败", 88, 60, 17);
        break;
      case 14:
        tick += 1;
        if (tick < 16) {
          StageManager.getInstance().render(g);
          drawPattern(g, 0, tick);
        } else if (tick > 25) {
          state = 2;
          tick = 0;
          clearKeys();
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(217, 193, 76);
        g.drawString("时间耗尽 游戏失败", 88, 60, 17);
        break;
      // Story pages: subState 0 fades in with alpha 15 down to 0, subState 1 holds about 40
      // frames, subState 2 fades out, and subState 3 turns the page. The prologue (12) goes to
      // loading after its last page, and the ending (8) goes to game over after one page.
      case 8:
      case 12:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawTextPage(g, text, font, 20, 30, 120, 18, tick);
        switch (subState) {
        case 0:
          drawPattern(g, 0, animTimer);
          animTimer -= 1;
          if (animTimer < 0) {
            subState = 1;
            animTimer = 0;
          }
          break;
        case 1:
          animTimer += 1;
          if (animTimer > 40) {
            subState = 2;
            animTimer = 0;
          }
          break;
        case 2:
          drawPattern(g, 0, animTimer);
          animTimer += 1;
          if (animTimer > 15) {
            subState = 3;
            animTimer = 15;
          }
          break;
        case 3:
          drawPattern(g, 0, animTimer);
          if (state == 12) {
            if (tick < pageCounts[stageGroups[currentLevel]] - 1) {
              tick += 1;
              animTimer = 15;
              subState = 0;
            } else {
              state = 3;
              tick = 0;
              clearKeys();
            }
          } else {
            state = 13;
            tick = 0;
            clearKeys();
          }
          break;
        }

        g.setColor(217, 193, 76);
        drawText(g, "跳过", 142, 188, 20);
        // The right soft key skips any remaining pages.
        if (pollKey() == 524288) {
          tick = 0;
          state = (state == 12 ? 3 : 13);
          clearKeys();
        }
        break;
      case 11:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        g.drawString("最 高 分", 88, 30, 17);
        g.drawString("最高击点:", 30, 90, 20);
        g.drawString("总击点数:", 30, 115, 20);
        g.drawString("返回", 142, 188, 20);

        drawNumber(g, 10, 140, 93, GameMIDlet.getRecord(2), false);
        drawNumber(g, 10, 140, 118, GameMIDlet.getRecord(4), false);
        if (pollKey() == 524288) {
          tick = 0;
          state = 2;
          clearKeys();
        }
        break;
      // Shows game over for 30 frames, then returns to the menu with the first regular entry
      // selected.
      case 13:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        g.drawString("游戏结束", 88, 60, 17);
        tick += 1;
        if (tick > 30) {
          tick = 0;
          menuIndex = menuMin;
          state = 2;
          clearKeys();
        }
        break;
      case 15:
        clearScreen(g, 0);
        g.setColor(217, 193, 76);
        g.drawString("无历史纪录", 88, 60, 17);
        g.drawString("返回", 142, 188, 20);
        if (pollKey() == 524288) {
          tick = 0;
          state = 2;
          clearKeys();
        }
        break;
      }

      painting = false;
    } catch (Exception e) {
    }
  }

  /**
   * Tests the sprite against the 176×208 screen rectangle in whole pixels.
   */
  public final boolean isInView(Sprite s) {
    int left = camX >> 10;
    int top = camY >> 10;
    int right = left + 176;
    int bottom = top + 208;

    return s.overlapsRect(left, top, right, bottom);
  }

  /**
   * Called when a stage ends. Level 8 leads to the ending text (group 4). Any other level
   * advances, so record 0 saves the next level to play. Records 8 and 10 then keep the highest
   * values seen in records 2 and 4, and syncRecords(1) writes them out.
   */
  public final void completeLevel() {
    tick = 0;
    menuMin = 1;
    menuIndex = 1;
    if (currentLevel == 8) {
      subState = 0;
      animTimer = 15;
      text = GameMIDlet.loadText("/res/prologue.bin", 4);
      state = 8;
    } else {
      currentLevel += 1;
      state = 5;
    }
    if (StageManager.getInstance().getPlayer().isDead())
      GameMIDlet.playSound(6, 0, 200);
    else {
      GameMIDlet.playSound(5, 0, 200);
    }
    GameMIDlet.setRecord(0, currentLevel);
    GameMIDlet.setRecord(4, StageManager.getInstance().getPlayer().totalScore);
    if (currentLevel == 0)
    {
      GameMIDlet.setRecord(2, StageManager.getInstance().getPlayer().maxScore);
    }
    else if ((currentLevel - 1 != 4) && 
      (GameMIDlet.getRecord(2) < StageManager.getInstance().getPlayer().maxScore))
    {
      GameMIDlet.setRecord(2, StageManager.getInstance().getPlayer().maxScore);
    }

    if (GameMIDlet.getRecord(2) > GameMIDlet.getRecord(8))
      GameMIDlet.setRecord(8, GameMIDlet.getRecord(2));
    if (GameMIDlet.getRecord(4) > GameMIDlet.getRecord(10))
      GameMIDlet.setRecord(10, GameMIDlet.getRecord(4));
    GameMIDlet.syncRecords(1);
  }

  /**
   * completeLevel resets tick to 0, so this lets the caller start the result animation at a later
   * frame.
   */
  public final void finishLevel(int tick)
  {
    completeLevel();
    this.tick = tick;
  }

  /**
   * Same record bookkeeping as completeLevel, but currentLevel and record 0 are left unchanged, so
   * continuing restarts the failed level.
   */
  public final void showGameFailed() {
    if ((currentLevel - 1 != 4) && 
      (GameMIDlet.getRecord(2) < StageManager.getInstance().getPlayer().maxScore)) {
      GameMIDlet.setRecord(2, StageManager.getInstance().getPlayer().maxScore);
    }
    if (GameMIDlet.getRecord(2) > GameMIDlet.getRecord(8)) {
      GameMIDlet.setRecord(8, GameMIDlet.getRecord(2));
    }
    if (GameMIDlet.getRecord(4) > GameMIDlet.getRecord(10)) {
      GameMIDlet.setRecord(10, GameMIDlet.getRecord(4));
    }
    GameMIDlet.syncRecords(1);
    state = 6;
    tick = 0;
    menuMin = 1;
    menuIndex = 1;
    GameMIDlet.playSound(6, 0, 200);
  }

  /**
   * Unlike the other level-end methods, this one does not touch the records.
   */
  public final void showTimeUp() {
    state = 14;
    tick = 0;
    menuMin = 1;
    menuIndex = 1;
  }

  /**
   * Lays text out in greedy lines of at least one character each, so every pass moves start
   * forward and the loop ends at the text's end.
   */
  public final void drawWrappedText(Graphics g, String src, Font font, int x, int y, int width, int lineHeight)
  {
    int start = 0;
    int end = 0;
    g.setFont(font);
    while (start < src.length()) {
      end = start + 1;
      int right = x;
      // the width is measured before the end advances, so a line takes one character past the limit
      while ((right < x + width) && (end < src.length()))
      {
        right = x + font.substringWidth(src, start, end - start);
        end += 1;
      }
      g.drawSubstring(src, start, 
        end - start, x, y, 20);
      start = end;
      y += lineHeight;
    }
  }

  /**
   * Skips skipCount paragraphs and wraps the next one. With skipCount 0 the loop runs once and
   * draws up to the first '\r'; with 1 it moves past that "\r\n" first.
   */
  public final void drawTextPage(Graphics g, String str, Font font, int x, int y, int width, int lineHeight, int skipCount)
  {
    int pos = 0;
    int newPos = 0;
    // paragraphs are separated by "\r\n"
    for (; ; pos = newPos + 2) {
      newPos = str.indexOf('\r', pos);
      if (--skipCount < 0) break;
    }

    drawWrappedText(g, newPos == -1 ? str.substring(pos) : str.substring(pos, newPos), font, x, y, width, lineHeight);
  }

  /**
   * Draws every "\r\n"-separated line, ending after the one that has no '\r'.
   */
  public final void drawTextLines(Graphics g, String str, int x, int y, int lineHeight)
  {
    int pos = 0;
    int newPos;
    do {
      newPos = str.indexOf('\r', pos);
      if (newPos == -1)
        g.drawString(str.substring(pos), x, y, 20);
      else {
        g.drawString(str.substring(pos, newPos), x, y, 20);
      }
      y += lineHeight;

      pos = newPos + 2;
    }while (newPos >= 0);
  }

  public final void drawTextLinesLimited(Graphics g, String str, int x, int y, int skipLines, int maxLines, int lineHeight, int anchor)
  {
    int pos = 0;
    int newPos;
    do {
      newPos = str.indexOf('\r', pos);
      skipLines--;
      if (skipLines < 0) {
        maxLines--;
        if (newPos == -1)
          g.drawString(str.substring(pos), x, y, anchor);
        else {
          g.drawString(str.substring(pos, newPos), x, y, anchor);
        }
        y += lineHeight;
      }

      pos = newPos + 2;
    }while ((newPos >= 0) && (maxLines > 0));
  }

  public final void drawText(Graphics g, String src, int x, int y, int anchor)
  {
    g.drawString(src, x, y, anchor);
  }

  /**
   * viewW and viewH are 176 and 208 pixels in fixed point. The target puts the player centred
   * horizontally and 156 pixels below the top. The camera moves up to 10 pixels per axis per call
   * and snaps once within 10. For a target 25 pixels away it moves 10, then 10, then snaps the
   * last 5.
   */
  public final void updateCameraTarget()
  {
    int viewW = 180224;
    int viewH = 212992;
    int px = StageManager.getInstance().getPlayer().posX;
    int py = StageManager.getInstance().getPlayer().posY;
    if (!hasTarget) {
      targetX = (px - viewW / 2);
      targetY = (py - viewH * 3 / 4);
    }
    camVelX = 0;
    camVelY = 0;
    if (camX < targetX) {
      if (targetX - camX > 10240) {
        camVelX = 10240;
      }
      else
        camX = targetX;
    }
    else if (camX > targetX) {
      if (camX - targetX > 10240) {
        camVelX = -10240;
      }
      else {
        camX = targetX;
      }
    }
    if (camY < targetY) {
      if (targetY - camY > 10240)
        camVelY = 10240;
      else
        camY = targetY;
    }
    else if (camY > targetY) {
      if (camY - targetY > 10240)
        camVelY = -10240;
      else {
        camY = targetY;
      }
    }
    camX += camVelX;
    camY += camVelY;
    applyCameraBounds();
  }

  /**
   * Keeps the screen inside the map. X is kept within left..right-177, so a right edge of 500
   * gives at most 323; the upper bound is applied last. The clamped whole-pixel position then
   * drops any fraction from camX and camY and is passed to StageManager and the map.
   */
  private void applyCameraBounds() {
    TileMap map = StageManager.getInstance().grid;
    int pxX = camX >> 10;
    int pxY = camY >> 10;
    int boundLeft = map.getLeft();
    int boundRight = map.getRight();
    int boundTop = map.getTop();
    int boundBottom = map.getBottom();

    pxX = Math.max(pxX, boundLeft);
    pxX = Math.min(pxX, boundRight - 176 - 1);
    pxY = Math.max(pxY, boundTop);
    pxY = Math.min(pxY, boundBottom - 208 - 1);

    setCameraPixels(pxX, pxY);

    StageManager.getInstance().switchCell(pxX, pxY);
    map.setViewOrigin(pxX, pxY);
  }

  public final int getCamX()
  {
    return camX;
  }

  public final int getCamY()
  {
    return camY;
  }

  /**
   * Uses the same framing as the follow target: 88 is half the width and 156 is three quarters of
   * the height.
   */
  public final void centerOn(int x, int y) {
    int desX = x - 88;
    int desY = y - 156;
    camX = (desX << 10);
    camY = (desY << 10);
  }

  public final void setCameraPixels(int x, int y)
  {
    camX = (x << 10);
    camY = (y << 10);
  }

  public final void clearScreen(Graphics g, int color) {
    g.setClip(0, 0, 176, 208);
    g.setColor(color);
    g.fillRect(0, 0, 176, 208);
  }

  /**
   * value is in seconds. Minutes end at x 84 and seconds at x 112, with tile 63 between them, and
   * single digits get a leading zero tile, so 65 shows 01, 05.
   */
  public final void drawTimer(Graphics g, int value) {
    int min = Math.max(value / 60, 0);
    int sec = Math.max(value % 60, 0);
    tiles.drawTile(g, 88, 40, 63, 0, 0, 0);
    if (min > 9)
      drawNumber(g, 10, 84, 40, min, false);
    else {
      drawNumber(g, 10, 84, 40, min, true);
    }
    if (sec > 9)
      drawNumber(g, 10, 112, 40, sec, false);
    else
      drawNumber(g, 10, 112, 40, sec, true);
  }

  /**
   * Draws digits right to left from x using tiles baseTile+0..9 and stops when no digits remain or
   * after five. So negatives show 0 and 123456 shows 23456. pad adds one extra zero tile. Returns
   * the left x of the last tile drawn.
   */
  public final int drawNumber(Graphics g, int baseTile, int x, int y, int value, boolean pad) {
    int len = 0;

    int iw = tiles.getTileWidth(baseTile);

    int num = Math.max(value, 0);
    for (int i = 0; i < 5; i++) {
      int tile = num % 10;

      x -= iw;

      tiles.drawTile(g, x, y, baseTile + tile, 0, 0, 0);

      num /= 10;

      if (num == 0) {
        if (pad) {
          x -= iw;

          tiles.drawTile(g, x, y, baseTile, 0, 0, 0);
        }
        break;
      }
    }

    return x;
  }

  /**
   * Runs once from the splash's first frame; syncRecords(0) comes before any record is read.
   */
  public final void loadAssets() {
    tiles = TileSet.load(6);
    GameMIDlet.syncRecords(0);
    GameMIDlet.initResources();
  }

  /**
   * Spreads stage loading over six frames so the progress bar can advance. Each call does the step
   * chosen by tick and then raises tick. startRequested is cleared first, so it is true only after
   * step 5.
   */
  public final void runStageStep(int toLevel)
  {
    startRequested = false;
    switch (tick)
    {
    case 0:
      Stage.beginLoading();
      // stageLoaded means a stage is already in memory. It is disposed and reloaded only when a
      // different level is requested.
      if ((stageLoaded) && (StageManager.stageId != toLevel))
        StageManager.dispose();
      break;
    case 1:
      if ((!stageLoaded) || (StageManager.stageId != toLevel))
      {
        StageManager.load(this, toLevel);
      }
      break;
    case 2:
      if ((stageLoaded) && (StageManager.stageId != toLevel)) {
        Stage.reloadResources();
      }
      break;
    case 3:
      StageManager.getInstance().resetLevel();
      break;
    case 4:
      updateCameraTarget();
      break;
    case 5:
      stageLoaded = true;
      startRequested = true;
      PlayerCharacter.resetPlaces();
    }

    tick += 1;
  }

  public final void drawPattern(Graphics g, int rgb, int alpha)
  {
    // Builds a 4444 ARGB pixel: alpha is the top nibble, the opacity from 0 (clear) to 15
    // (solid), and rgb is the RGB part. alpha must stay within 0..15, because 16 shifts past the
    // short and gives alpha 0.
    int color = rgb | alpha << 12;
    for (int i = 0; i < rowBuffer.length; i++) {
      rowBuffer[i] = (short)color;
    }
    DirectGraphics gx = DirectUtils.getDirectGraphics(g);
    // Eleven bands at y = 0, 20 … 200 cover all 208 rows; the last band runs past the bottom.
    for (int i = 0; i < 208; i += 20)
      gx.drawPixels(rowBuffer, true, 0, 176, 0, i, 176, 20, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  /**
   * Waits until about 100 ms have passed since the previous request, sleeping 80% of the
   * remainder: after 30 ms of work it sleeps 56 ms. Nothing is repainted while running is false or
   * a paint is in progress.
   */
  public final void run()
  {
    try
    {
      long frameStart = System.currentTimeMillis();
      Thread t = thread;
      while (t != null) {
        if (running) {
          if (!painting) {
            long now = System.currentTimeMillis();
            long elapsed = now - frameStart;
            if (elapsed < 100L) {
              Thread.sleep((100L - elapsed) * 4L / 5L);
            }
            repaint();
            frameStart = System.currentTimeMillis();
          }
        }
        t = thread;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Turns raw codes into single-bit values: the FullCanvas arrow and soft keys (-1 to -7), codes
   * equal to the Canvas game actions, and the number keys. Up and down give 64 and 512 in play but
   * 4 and 8 elsewhere. The left and right soft keys give 262144 and 524288, and any other code
   * gives 0.
   */
  private int mapKeyCode(int keyCode) {
    switch (keyCode) {
    case -3:
    case 2:
    case KEY_NUM4:
      return 1;
    case -4:
    case 5:
    case KEY_NUM6:
      return 2;
    case -5:
    case KEY_NUM5:
      return 16;
    case -1:
    case 1:
    case KEY_NUM2:
      if (this.state == 4)
        return 64;
      return 4;
    case -2:
    case 6:
    case KEY_NUM8:
      if (this.state == 4)
        return 512;
      return 8;
    case KEY_NUM7:
      return 256;
    case KEY_NUM9:
      return 1024;
    case KEY_STAR:
      return 2048;
    case KEY_NUM0:
      return 8192;
    case KEY_POUND:
      return 4096;
    case KEY_NUM3:
      return 128;
    case KEY_NUM1:
      return 32;
    case -6:
      return 262144;
    case -7:
      return 524288;
    }

    return 0;
  }

  /**
   * The left soft key during play pauses: it opens the menu with the resume entry selected and
   * records the time, which updateMenu later credits back to StageManager. Any other key is
   * queued, and during play also given to the player.
   */
  public final void keyPressed(int keyCode) {
    if ((keyCode == -6) && (state == 4)) {
      state = 2;
      menuIndex = 0;
      menuMin = 0;
      clearKeys();
      startTime = System.currentTimeMillis();
      return;
    }
    keyState = mapKeyCode(keyCode);
    pushKey(keyState);
    if (state == 4)
      StageManager.getInstance().getPlayer().queueKey(keyState);
  }

  public final void keyReleased(int keyCode)
  {
    keyState = 0;
  }

  protected final void clearKeys() {
    keyReadPos = 0;
    keyWritePos = 0;
  }

  /**
   * Three slots hold at most two unread keys. When a write catches up with the read position the
   * oldest is dropped: after pushing a, b and c, pollKey returns b and then c.
   */
  protected final void pushKey(int keyCode) {
    keyQueue[keyWritePos] = keyCode;
    keyWritePos += 1;
    if (keyWritePos >= 3) {
      keyWritePos = 0;
    }
    if (keyWritePos == keyReadPos) {
      keyReadPos += 1;
      if (keyReadPos >= 3)
        keyReadPos = 0;
    }
  }

  /**
   * Returns 0 when empty, which is also what an unmapped key becomes.
   */
  public final int pollKey() {
    if (keyWritePos == keyReadPos) {
      return 0;
    }
    int keyCode = keyQueue[keyReadPos];
    keyReadPos += 1;
    if (keyReadPos == 3) {
      keyReadPos = 0;
    }
    return keyCode;
  }

  public final int getKeyState() {
    return keyState;
  }

  public final void clearKeyState() {
    keyState = 0;
  }

  /**
   * Pauses play the same way as the left soft key, so hiding the canvas never leaves the stage
   * running.
   */
  public final void hideNotify() {
    if (state == 4) {
      menuIndex = 0;
      menuMin = 0;
      state = 2;
      clearKeys();
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Clearing thread ends run()'s loop at its next check.
   */
  public final void stop() {
    running = false;
    thread = null;
  }

  static
  {
    rowBuffer = new short[3520];

    keyQueue = new int[3];

    keyReadPos = 0;
    keyWritePos = 0;
  }
}
