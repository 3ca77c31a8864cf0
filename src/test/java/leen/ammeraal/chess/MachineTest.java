/*
 * Checks the machine's play through the menus and through direct engine calls. That covers a book
 * reply followed by search replies, starting and stopping the machine, cancelling on close,
 * switching sides, time levels, the share of weak moves, and the search itself. The app's tests
 * run the search while the main looper is idled by hand. The last test instead calls machineMove
 * directly and has a second thread raise time-is-up.
 */
package leen.ammeraal.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;

/** The machine's move, and the search behind it. */
public class MachineTest extends ChessTestBase {
  private static final String MIDDLEGAME = "r1bq1rk1/pp2bppp/2np1n2/2p1p3/2P1P3/2NP1NP1/PP3PBP/R1BQ1RK1 w - - 0 8";

  /**
   * Opens item 20's dialog, types the given text into its edit field and confirms it.
   */
  void percent(String text) {
    menu(20);
    find(dialog().findViewById(android.R.id.custom), EditText.class).setText(text);
    click(DialogInterface.BUTTON_POSITIVE);
  }

  /** Idles the main thread for a while as the search goes on. */
  void idle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // Unlike waitForMachine, this ignores the machine state: it runs posted work every 20 ms for a
    // fixed time.
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  @Test
  public void machineAnswersFromTheBookThenBySearch() throws Exception {
    launch();
    menu(21);
    move("e2e4");
    waitForMachine();
    assertEquals(2, app.getMoveCount());
    // The first reply comes from the book, shown as two squares with no piece letter. The second
    // comes from search, with a value and a depth, after which the engine reports that it is past
    // the opening.
    assertTrue(moveText(), moveText().matches("  [a-h][1-8]-[a-h][1-8] book move"));
    assertFalse(ENGINE.isAfterOpening());
    move("a2a3");
    waitForMachine();
    assertEquals(4, app.getMoveCount());
    assertTrue(moveText(), moveText().matches("  [NBRQK]?[a-h][1-8][-x][a-h][1-8] -?\\d+ depth \\d+.*"));
    assertTrue(ENGINE.isAfterOpening());
  }

  @Test
  public void goStartsTheMachineAndMoveNowStopsIt() throws Exception {
    launch();
    paste(MIDDLEGAME);
    menu(30);
    // Item 5 starts the machine. After 2.2 s it must still be thinking and must already show a
    // depth line.
    assertTrue(menu(5));
    idle(2200);
    assertEquals(app.getStateThinking(), app.getMachineState());
    assertTrue(moveText(), moveText().contains(" depth "));
    long start = System.currentTimeMillis();
    // Picking item 5 again must end the search within 3 s and play a single move, which leaves
    // black to move.
    assertTrue(menu(5));
    waitForMachine();
    assertTrue(System.currentTimeMillis() - start < 3000);
    assertEquals(1, app.getMoveCount());
    assertTrue(ENGINE.isBlackToMove());
  }

  @Test
  public void closingTheAppStopsTheSearchAndItsMoveIsNotPlayed() throws Exception {
    launch();
    paste(MIDDLEGAME);
    String before = pieces();
    menu(30);
    menu(5);
    idle(1200);
    // Closing the activity mid-search must cancel it. No move is counted and the board stays as
    // pasted.
    controller.pause().stop().destroy();
    waitForMachine();
    assertTrue(ENGINE.isSearchCancelled());
    assertEquals(0, app.getMoveCount());
    assertEquals(before, pieces());
  }

  @Test
  public void switchSidesLetsTheMachinePlayTheSideToMove() throws Exception {
    launch();
    menu(21);
    assertTrue(menu(4));
    waitForMachine();
    assertEquals(1, app.getMoveCount());
    assertTrue(ENGINE.isBlackToMove());
    assertTrue(log().startsWith("\n 1. "));
  }

  @Test
  public void levelsLimitTheTimeAndAMateIsPlayed() throws Exception {
    launch();
    paste(MIDDLEGAME);
    menu(22);
    long start = System.currentTimeMillis();
    menu(5);
    waitForMachine();
    long took = System.currentTimeMillis() - start;
    // The level from item 22 must make the machine take between 0.5 s and 4 s.
    assertTrue("took " + took, took >= 500 && took < 4000);
    // Rg8 mates here: the rook covers the whole eighth rank, and the white king on b6 covers a7
    // and b7.
    paste("k7/8/1K6/8/8/8/8/6R1 w - - 0 1");
    menu(5);
    waitForMachine();
    assertEquals("Checkmate: 1-0", moveText());
    assertTrue(log().contains("Rg8# 1-0"));
  }

  @Test
  public void levelZeroAsksForTheShareOfWeakMoves() throws Exception {
    launch();
    // Text that is not a number falls back to 20, with a toast, and 20 percent is then described
    // as 1 in 5.
    percent("abc");
    assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Incorrect percentage; 20 is used."));
    assertEquals("About 1 in every 5 moves may be weak ones.", toast());
    // Zero means no weak moves and switches to level 1, with item 21 checked. Then 100 makes every
    // move possibly weak, and the machine's move text ends with " ?".
    percent("0");
    assertTrue(org.robolectric.shadows.ShadowToast.showedToast("No deliberately weak moves. Level will be: \"0s per move\""));
    assertEquals(1, app.getSearchLevel());
    assertTrue(shadowOf(app).getOptionsMenu().findItem(21).isChecked());
    percent("100");
    assertEquals("All moves may be weak.", toast());
    paste(MIDDLEGAME);
    menu(5);
    waitForMachine();
    assertTrue(moveText(), moveText().endsWith(" ?"));
  }

  @Test
  public void searchFindsMateKeepsMaterialLeavesTheBoardAndStopsInTime() throws Exception {
    launch();
    ENGINE.setOddInterval(1E06);
    String[][] cases = {
        // fen, the mating move the search must find (from-to, as a pattern), or one it must avoid
        {"6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1", "d1d8"},
        {"r5k1/5ppp/8/8/8/8/1Q3PPP/1R4K1 w - - 0 1", "b[12]b8"},
        {"4k3/8/3p4/4p3/8/8/8/Q3K3 w - - 0 1", "!a1e5"},
        {MIDDLEGAME, ""}};
    for (String[] c : cases) {
      ENGINE.loadPosition(c[0]);
      // Game state and the real-move count are reset after each load, so one case does not carry
      // over into the next.
      ENGINE.initGame();
      ENGINE.setRealMoveCount(0);
      String before = pieces();
      // Like the app's poll: time is up after a second, said again until the search returns.
      long start = System.currentTimeMillis();
      // machineMove runs on this thread and blocks, so time-is-up has to come from another thread.
      // That thread's loop ends only when the interrupt reaches its sleep.
      Thread clock = new Thread(() -> {
        try {
          Thread.sleep(1000);
          while (true) {
            ENGINE.setTimeIsUp(true);
            Thread.sleep(50);
          }
        } catch (InterruptedException e) {
          // the search has returned
        }
      });
      clock.start();
      ENGINE.machineMove();
      clock.interrupt();
      // The limit of 2.5 s allows for 1 s until the first time-is-up plus the time the search
      // takes to notice it and return.
      assertTrue(System.currentTimeMillis() - start < 2500);
      assertEquals(before, pieces());
      int best = ENGINE.getBestMove();
      // Bits 6 to 8 hold the from-file, 9 to 11 the from-rank, 0 to 2 the to-file and 3 to 5 the
      // to-rank. For d1 to d8 that is from 3 and to 59, which gives "d1d8".
      String move = "" + (char) ('a' + (best >> 6 & 7)) + (char) ('1' + (best >> 9 & 7))
          + (char) ('a' + (best & 7)) + (char) ('1' + (best >> 3 & 7));
      // A leading "!" names a move to avoid: Qxe5 would be taken by the pawn on d6. Any other
      // non-empty pattern must match, and its value must exceed 29000. The middlegame case checks
      // only the timing and the board.
      if (c[1].startsWith("!")) {
        assertNotEquals(c[1].substring(1), move);
      } else if (!c[1].isEmpty()) {
        assertTrue(move, move.matches(c[1]));
        assertTrue(ENGINE.getBestValue() > 29000);
      }
    }
  }
}
