/*
 * Checks that the menu opens at item 1 and that its seven items wrap around in both directions.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the real MIDlet in the emulator without a window and drives its menu. */
public class MenuTest {
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    screen = Emulator.start();
  }

  @Test
  public void startReachesMenuAtNewGame() throws Exception {
    assertEquals(2, screen.state);
    assertEquals(1, screen.menuIndex);
  }

  @Test
  public void leftAndRightCycleTheItems() throws Exception {
    // -4 steps forward through items 2 to 7 and wraps to 1. Then 52 wraps back to 7, -3 steps back
    // to 6, and two presses of 54 reach 1 again.
    int[] expected = { 2, 3, 4, 5, 6, 7, 1 };
    for (int i = 0; i < expected.length; i++) {
      Emulator.press(screen, -4);
      assertEquals(expected[i], screen.menuIndex);
    }
    Emulator.press(screen, 52);
    assertEquals(7, screen.menuIndex);
    Emulator.press(screen, -3);
    assertEquals(6, screen.menuIndex);
    Emulator.press(screen, 54);
    Emulator.press(screen, 54);
    assertEquals(1, screen.menuIndex);
  }
}
