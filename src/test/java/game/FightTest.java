/*
 * Gameplay tests run on the one headless MIDlet that Emulator.start shares with the other test
 * classes. Each test starts a level through the menu with Emulator.play. It places the player with
 * warpTo or held keys, then reads or writes game state directly, private fields through
 * reflection. StageManager's actors, the records and the screen are shared between tests, so each
 * test begins by starting its own level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What happens inside a level, on the shipped levels, from the keys to the result. */
public class FightTest {
  /**
   * The same GameScreen for every test class, since Emulator.start launches the MIDlet only on its
   * first call.
   */
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    screen = Emulator.start();
  }

  static StageManager world() {
    return StageManager.getInstance();
  }

  static Gameplay player() {
    return world().getPlayer();
  }

  /** Puts the player on the ground at pixel x of the current map. */
  static void standAt(int x) throws InterruptedException {
    // Map 0, tile column x / 16, row 13, whose top is pixel 208, the height where LevelTest finds
    // the level start. standAt(176) lands on column 11, pixel 176. Pixels that are not a multiple
    // of 16 round down: standAt(100) is column 6, pixel 96.
    world().warpTo(0, x / 16, 13);
    // Lets the game loop run frames at the new place before the test reads or presses anything.
    Thread.sleep(300);
  }

  @Test
  public void theFighterWalksAndItsChainOnAnObjectLands() throws Exception {
    Emulator.play(screen, 0);
    int x = player().posX;
    // Held for six frames, -4 must move posX forward. posX holds pixels shifted left by 10.
    Emulator.hold(screen, -4, 6);
    assertTrue(player().posX > x);

    standAt(176);
    // Looked up once; the loop then watches this same object's spriteIndex.
    Enemy box = (Enemy) Emulator.actor(7);
    int furthest = 0;
    boolean spark = false;
    // Each pass taps 53 for one frame. It keeps the highest spriteIndex the player reached and
    // whether a type 9 actor appeared, and stops once the box shows sprite 6 or after 40 taps.
    for (int i = 0; i < 40 && box.spriteIndex != 6; i++) {
      Emulator.hold(screen, 53, 1);
      furthest = Math.max(furthest, player().spriteIndex);
      spark |= Emulator.actor(9) != null;
    }
    assertEquals(6, box.spriteIndex);
    assertTrue(spark);
    // Sprite 15 or more means the chain went past frame 14, where a chain that lands nothing
    // stops.
    assertTrue(furthest >= 15);
    assertTrue(player().totalScore >= 4);
  }

  @Test
  public void aChainThatLandsNothingStopsAtItsFirstBlowAndResetsTheCombo() throws Exception {
    Emulator.play(screen, 0);
    // Set to 3 so that the reset to 0 can be seen.
    player().score = 3;
    int furthest = 0;
    for (int i = 0; i < 6; i++) {
      Emulator.hold(screen, 53, 1);
      furthest = Math.max(furthest, player().spriteIndex);
    }
    assertEquals(14, furthest);
    assertEquals(0, player().score);
  }

  @Test
  public void theSpecialMoveCostsTwoLives() throws Exception {
    Emulator.play(screen, 0);
    // Key 48 for two frames; health then has two seconds to fall from 20 to 18.
    Emulator.hold(screen, 48, 2);
    assertTrue(Emulator.until(() -> player().health == 18, 2));
  }

  @Test
  public void theDoorWarpsToItsMapAndTile() throws Exception {
    Emulator.play(screen, 1);
    standAt(368);
    // At pixel 368 of level 1, key 50 must move the player to pixel 480 and switch TileMap's
    // private current to map 1.
    Emulator.hold(screen, 50, 2);
    assertTrue(Emulator.until(() -> player().posX >> 10 == 480, 2));
    assertEquals(1, Emulator.field(TileMap.class, "current").getInt(world().grid));
  }

  @Test
  public void placedFightersCloseInAndHitThePlayer() throws Exception {
    Emulator.play(screen, 0);
    standAt(272);
    // The placed fighters near pixel 272 get up to 20 seconds to reach the player and take a life.
    assertTrue(Emulator.until(() -> player().health < 20, 20));
    assertTrue(Emulator.field(StageManager.class, "hurtFlash").getBoolean(world()));
  }

  @Test
  public void theBoltOfType2HurtsThePlayer() throws Exception {
    Emulator.play(screen, 2);
    standAt(208);
    // A type 12 actor must appear before the damage is awaited.
    assertTrue(Emulator.until(() -> Emulator.actor(12) != null, 20));
    assertTrue(Emulator.until(() -> player().health < 20, 5));
  }

  @Test
  public void aWaveHoldsTheCameraAndADeadUnitFreesItsCharge() throws Exception {
    Emulator.play(screen, 0);
    standAt(680);
    // The lambdas below hold this array reference, so they see changes made inside it.
    int[] counters = (int[]) Emulator.field(StageManager.class, "counters").get(null);
    // Reaching pixel 680 sets counters[10] to 1, with counters[6] at 5 and counters[9] at 6.
    assertTrue(Emulator.until(() -> counters[10] == 1, 2));
    assertEquals(5, counters[6]);
    assertEquals(6, counters[9]);
    // getCamX is shifted by 10 like posX, so 592 is the held camera's pixel.
    assertTrue(Emulator.until(() -> screen.getCamX() >> 10 == 592, 3));
    assertTrue("the held view shows the ground", screen.getCamY() >> 10 > 0);
    // One unit at a time until 50 ticks have passed.
    Thread.sleep(1000);
    assertEquals(1, counters[10]);
    // Up to 200 passes, until counters[9] falls from 6. The first dynamic actor is the target: key
    // 52 is chosen when it is left of the player, 54 otherwise. That key is pressed only when
    // flipped does not match the choice, and 53 strikes each pass.
    for (int i = 0; i < 200 && counters[9] == 6; i++) {
      Sprite unit = StageManager.actors[StageManager.dynamicBase];
      int key = unit != null && unit.posX < player().posX ? 52 : 54;
      if (unit != null && (key == 52) != player().flipped) {
        Emulator.hold(screen, key, 1);
      }
      Emulator.hold(screen, 53, 1);
    }
    assertEquals(5, counters[9]);
  }

  @Test
  public void aBossInViewShowsItsHealthBar() throws Exception {
    Emulator.play(screen, 3);
    standAt(1008);
    // The boss is type 6. The check waits for StageManager's private target to be this same
    // object, and a reflection failure counts as not yet.
    Sprite boss = Emulator.actor(6);
    assertTrue(Emulator.until(
        () -> {
          try {
            return Emulator.field(StageManager.class, "target").get(world()) == boss;
          } catch (Exception e) {
            return false;
          }
        }, 2));
    assertTrue(screen.isInView(boss));
  }

  @Test
  public void aTrapOnTheLastLevelIsClearedByAJumpAndHurtsOnceWhenWalkedOnto() throws Exception {
    Emulator.play(screen, 8);
    Emulator.field(Gameplay.class, "lastTickTime").setLong(player(), Long.MAX_VALUE / 2);
    standAt(80);
    // Key 51 for two frames. Landing past pixel 136 with all 20 lives shows the trap was cleared.
    Emulator.hold(screen, 51, 2);
    assertTrue(Emulator.until(() -> player().onGround && player().posX >> 10 > 136, 3));
    assertEquals(20, player().health);
    // Walking back with -3 costs 5 lives, 20 to 15. Walking off and back on leaves 15.
    Emulator.hold(screen, -3, 8);
    assertTrue(Emulator.until(() -> player().health == 15, 3));
    Emulator.hold(screen, -4, 8);
    Emulator.hold(screen, -3, 8);
    assertEquals(15, player().health);
  }

  @Test
  public void aTrapThatTakesTheLastLivesOnTheLastLevelEndsTheGame() throws Exception {
    Emulator.play(screen, 8);
    // A trap that costs 5 empties this health. The player reaches state 20, and the screen then
    // goes through states 8 and 13 back to the menu.
    player().health = 5;
    standAt(100);
    Emulator.hold(screen, -4, 6);
    assertTrue(Emulator.until(() -> player().state == 20, 3));
    Emulator.waitFor(screen, 8);
    Emulator.waitFor(screen, 13);
    Emulator.waitFor(screen, 2);
  }

  @Test
  public void anObjectOfType13ReactsWhenTouched() throws Exception {
    Emulator.play(screen, 1);
    // Found before standAt, because moving the player can load or drop actors.
    Enemy object = (Enemy) Emulator.actor(13);
    standAt(208);
    assertTrue(Emulator.until(() -> object.spriteIndex == 1, 2));
    assertEquals(0, object.health);
  }

  @Test
  public void cellSwitchingSpawnsWhatComesInViewAndDropsWhatLeaves() throws Exception {
    Emulator.play(screen, 0);
    // Slot 2 is empty at the start and filled by pixel 600; slot 1 is emptied by pixel 1100.
    assertNull(StageManager.actors[2]);
    standAt(600);
    assertNotNull(StageManager.actors[2]);
    standAt(1100);
    assertNull(StageManager.actors[1]);
  }

  @Test
  public void theCountdownRunsOutToTimeUp() throws Exception {
    Emulator.play(screen, 3);
    standAt(80);
    assertTrue(Emulator.field(StageManager.class, "countingDown").getBoolean(world()));
    // A countdown of 2 brings state 14 well within waitFor's limit of 600 sleeps of 50 ms, 30
    // seconds.
    Emulator.field(StageManager.class, "countdown").setInt(world(), 2);
    Emulator.waitFor(screen, 14);
    Emulator.waitFor(screen, 2);
  }

  @Test
  public void pausingKeepsThePausedTimeOffTheCountdown() throws Exception {
    Emulator.play(screen, 3);
    standAt(80);
    long before = world().lastSecondMillis;
    // -6 during play opens the menu at item 0, and 53 there resumes play.
    Emulator.press(screen, -6);
    assertEquals(2, screen.state);
    assertEquals(0, screen.menuIndex);
    Thread.sleep(1500);
    Emulator.press(screen, 53);
    assertEquals(4, screen.state);
    // lastSecondMillis must move forward by at least the 1.5 seconds spent paused.
    assertTrue(world().lastSecondMillis >= before + 1500);

    // Leaving the screen during play drops to the same menu; only the time away is kept off.
    Thread.sleep(3000);
    before = world().lastSecondMillis;
    long hiddenAt = System.currentTimeMillis();
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // Showing another Displayable hides the screen, and the menu has five seconds to appear.
    display.setCurrent(new Form(""));
    assertTrue(Emulator.until(() -> screen.state == 2, 5));
    display.setCurrent(screen);
    Emulator.press(screen, 53);
    assertEquals(4, screen.state);
    // Upper bound: the time hidden plus one second of play.
    assertTrue(world().lastSecondMillis <= before + 1000 + System.currentTimeMillis() - hiddenAt);
  }

  @Test
  public void theLastLevelDrainsALifeEveryFiveSeconds() throws Exception {
    Emulator.play(screen, 8);
    // One life, 20 to 19, within seven seconds.
    assertTrue(Emulator.until(() -> player().health == 19, 7));
  }

  @Test
  public void losingAllLivesFailsTheGameAndKeepsTheBestFigures() throws Exception {
    // Records 2, 4, 8 and 10 are zeroed so that the figures checked at the end come from this run.
    for (int record : new int[] { 2, 4, 8, 10 }) {
      GameMIDlet.setRecord(record, 0);
    }
    Emulator.play(screen, 0);
    // With maxScore 3 and one life, the fighters at 272 end the game in state 6. Records 2 and 8
    // must then both hold 3.
    player().maxScore = 3;
    player().health = 1;
    standAt(272);
    Emulator.waitFor(screen, 6);
    Emulator.waitFor(screen, 2);
    assertEquals(3, GameMIDlet.getRecord(2));
    assertEquals(3, GameMIDlet.getRecord(8));
  }
}
