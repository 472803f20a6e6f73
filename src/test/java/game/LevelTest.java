/*
 * Loads all nine levels directly through StageManager.load, then drives play through the menu keys
 * on the shared emulated screen. The stage reached is read from StageManager.stageId, and saved
 * progress from record 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The nine levels load, and play leads from the menu through a level to the next and the end. */
public class LevelTest {
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    screen = Emulator.start();
  }

  @Test
  public void everyLevelLoadsWithThePlayerAtItsStart() throws Exception {
    Emulator.toMenu(screen);
    for (int level = 0; level < 9; level++) {
      // Each level, 0 to 8, must load and, after resetLevel, put an active player at pixel 40, 208
      // on a map wider than 176 pixels.
      assertNotNull("level " + level, StageManager.load(screen, level));
      StageManager.getInstance().resetLevel();
      Gameplay player = StageManager.getInstance().getPlayer();
      assertTrue(player.active);
      assertEquals(40, player.posX >> 10);
      assertEquals(208, player.posY >> 10);
      assertTrue(StageManager.getInstance().grid.getWidth() > 176);
    }
  }

  @Test
  public void newGameReachesPlayAndCompletingALevelMovesOn() throws Exception {
    Emulator.toMenu(screen);
    Emulator.press(screen, 53);
    // New game stops at state 12 first, and -7 moves on from it to play.
    assertEquals(12, screen.state);
    Emulator.press(screen, -7);
    Emulator.waitFor(screen, 4);
    assertEquals(0, StageManager.stageId);

    // The boss of level 1 falls while the player stands in the completion area.
    StageManager.getInstance().warpTo(0, 70, 13);
    // Every PlayerCharacter actor gets zero health. The game then passes through state 5 back to
    // play on stage 1, with record 0 saved as 1.
    for (int i = 0; i < StageManager.actors.length; i++) {
      if (StageManager.actors[i] instanceof PlayerCharacter) {
        ((PlayerCharacter) StageManager.actors[i]).health = 0;
      }
    }
    Emulator.waitFor(screen, 5);
    Emulator.waitFor(screen, 4);
    assertEquals(1, StageManager.stageId);
    assertEquals(1, GameMIDlet.getRecord(0));
  }

  @Test
  public void continueFromTheLastLevelReachesTheEndingAndTheMenu() throws Exception {
    Emulator.toMenu(screen);
    // With record 0 at 8, the item one step right of item 1 starts the last level.
    GameMIDlet.setRecord(0, 8);
    Emulator.press(screen, -4);
    Emulator.press(screen, 53);
    Emulator.waitFor(screen, 4);
    assertEquals(8, StageManager.stageId);
    // Tile column 70, pixel 1120, ends the last level. States 8 and 13 lead back to the menu at
    // item 1.
    StageManager.getInstance().warpTo(0, 70, 13);
    Emulator.waitFor(screen, 8);
    Emulator.waitFor(screen, 13);
    Emulator.waitFor(screen, 2);
    assertEquals(1, screen.menuIndex);
  }
}
