package game;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet once in the emulator without a window and presses its keys. */
final class Emulator {
  private static GameScreen screen;

  static synchronized GameScreen start() throws Exception {
    if (screen == null) {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMIDlet" });
      for (int i = 0; i < 200 && screen == null; i++) {
        Thread.sleep(50);
        if (MIDletBridge.getCurrentMIDlet() != null) {
          screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
      }
      waitFor(screen, 2);
    }
    return screen;
  }

  /** Waits until the screen shows state, with its menu at rest. */
  static void waitFor(GameScreen screen, int state) throws InterruptedException {
    for (int i = 0; i < 600 && !(screen.state == state && screen.scrollMode == 0); i++) {
      Thread.sleep(50);
    }
    if (screen.state != state) {
      throw new AssertionError("waiting for state " + state + ", at " + screen.state);
    }
  }

  /** Starts play at level, 0 to 8: 新游戏 for level 0, else 继续 from record 0. */
  static void play(GameScreen screen, int level) throws InterruptedException {
    toMenu(screen);
    GameMIDlet.setRecord(0, level);
    if (level > 0) {
      press(screen, -4);
    }
    press(screen, 53);
    if (screen.state == 12) {
      press(screen, -7);
    }
    waitFor(screen, 4);
  }

  /** Holds key down for the given frames. */
  static void hold(GameScreen screen, int key, int frames) throws InterruptedException {
    int frame = screen.frameCount;
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    for (int i = 0; i < 50 * frames && screen.frameCount < frame + frames; i++) {
      Thread.sleep(20);
    }
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(150);
  }

  /** Waits up to seconds for condition, and says whether it came. */
  static boolean until(java.util.function.BooleanSupplier condition, int seconds)
      throws InterruptedException {
    for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    return condition.getAsBoolean();
  }

  /** The first actor of sprite type, or null. */
  static Sprite actor(int type) {
    for (int i = 0; i < StageManager.actors.length; i++) {
      if (StageManager.actors[i] != null && StageManager.actors[i].typeId == type) {
        return StageManager.actors[i];
      }
    }
    return null;
  }

  /** A private field of object's class, read or written. */
  static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
    java.lang.reflect.Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** The screen's private tick: the help screen's first line. */
  static int tick(GameScreen screen) throws Exception {
    return field(GameScreen.class, "tick").getInt(screen);
  }

  /** Goes back to the menu, at item 1, from play or from the menu. */
  static void toMenu(GameScreen screen) throws InterruptedException {
    if (screen.state == 4) {
      press(screen, -6);
    }
    waitFor(screen, 2);
    for (int i = 0; i < 8 && screen.menuIndex != 1; i++) {
      press(screen, -4);
    }
  }

  /**
   * Presses key for two frames through the emulator's event queue, as the phone's keypad does,
   * then waits for the menu to settle.
   */
  static void press(GameScreen screen, int key) throws InterruptedException {
    int frame = screen.frameCount;
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    for (int i = 0; i < 100 && screen.frameCount < frame + 2; i++) {
      Thread.sleep(20);
    }
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    for (int i = 0; i < 100 && screen.frameCount < frame + 8; i++) {
      Thread.sleep(20);
    }
  }
}
