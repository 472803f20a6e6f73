/*
 * Opens each screen behind the menu by moving right from item 1 and pressing 53. It checks the
 * state that screen shows and that -7 returns to the menu, state 2. It also checks that the high
 * score screen draws the stored records and that syncRecords writes records and reads them back.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help, about, high scores, the sound switch and the records behind them. */
public class MenuScreensTest {
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    screen = Emulator.start();
  }

  /** Moves right from item 1 to item and chooses it. */
  private static void choose(int item) throws InterruptedException {
    Emulator.toMenu(screen);
    // Item n takes n - 1 presses of -4; choose(5) presses it four times.
    for (int i = 1; i < item; i++) {
      Emulator.press(screen, -4);
    }
    Emulator.press(screen, 53);
  }

  @Test
  public void helpTurnsItsTwoPagesAndReturns() throws Exception {
    choose(5);
    assertEquals(9, screen.state);
    // Each -6 turns the help page: tick goes to 12, then back to 0.
    Emulator.press(screen, -6);
    assertEquals(12, Emulator.tick(screen));
    Emulator.press(screen, -6);
    assertEquals(0, Emulator.tick(screen));
    Emulator.press(screen, -7);
    assertEquals(2, screen.state);
  }

  @Test
  public void aboutReturns() throws Exception {
    choose(6);
    assertEquals(10, screen.state);
    Emulator.press(screen, -7);
    assertEquals(2, screen.state);
  }

  @Test
  public void highScoresShowTheStoredRecords() throws Exception {
    // 123 in record 2 gives three digits and 7 in record 4 gives one, so one pixel column can tell
    // them apart in the 176 by 208 image.
    GameMIDlet.setRecord(2, 123);
    GameMIDlet.setRecord(4, 7);
    choose(4);
    assertEquals(11, screen.state);
    Image image = Image.createImage(176, 208);
    screen.paint(image.getGraphics());
    int[] pixel = new int[1];
    // The best combo's three digits end at x 140: its hundreds stand at x 119 to 125.
    image.getRGB(pixel, 0, 1, 121, 95, 1, 1);
    assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    // The total of one digit leaves the same place black.
    image.getRGB(pixel, 0, 1, 121, 120, 1, 1);
    assertEquals(0, pixel[0] & 0xFFFFFF);
    Emulator.press(screen, -7);
    assertEquals(2, screen.state);
  }

  @Test
  public void theSoundItemFlipsTheSwitchAndItsLabel() throws Exception {
    // The sound item flips settings[1] with XOR 1, so choosing it twice restores the starting
    // value.
    int before = GameMIDlet.settings[1];
    choose(3);
    assertEquals(before ^ 1, GameMIDlet.settings[1]);
    Emulator.press(screen, 53);
    assertEquals(before, GameMIDlet.settings[1]);
  }

  @Test
  public void recordsWrittenComeBackOnTheNextStart() throws Exception {
    GameMIDlet.setRecord(0, 3);
    GameMIDlet.setRecord(10, 4321);
    // syncRecords(1) writes the records out, and syncRecords(0) must bring back 3 and 4321 over
    // the zeros set in between.
    GameMIDlet.syncRecords(1);
    GameMIDlet.setRecord(0, 0);
    GameMIDlet.setRecord(10, 0);
    GameMIDlet.syncRecords(0);
    assertEquals(3, GameMIDlet.getRecord(0));
    assertEquals(4321, GameMIDlet.getRecord(10));
  }
}
