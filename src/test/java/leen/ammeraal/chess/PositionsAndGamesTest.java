/*
 * Checks edit mode, FEN and PGN files and the clipboard, the numbered test positions, game replay,
 * and what survives a pause or a full restart of the activity. The helpers work through the app's
 * dialogs: pick chooses a name from a file list, type fills a text field and presses OK, and
 * tapSpare hits a piece in the row of spare pieces shown in edit mode. Files are read and written
 * directly in the app's files directory to check what the menu items wrote or to prepare input for
 * them.
 */
package leen.ammeraal.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Edit mode, FEN and PGN files and clipboard, test positions, replay, pause. */
public class PositionsAndGamesTest extends ChessTestBase {
  /**
   * Board after 1. e4 e5 2. Nf3, in the same dump form as pieces().
   */
  private static final String AFTER_NF3 = "rnbqkbnr/pppp.ppp/......../....p.../....P.../.....N../PPPP.PPP/RNBQKB.R";

  ClipboardManager clipboard() {
    return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  String clip() {
    // Assumes a clip has been set; with none getPrimaryClip() gives null and this throws.
    return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
  }

  /** Picks a name in the file list that items 8, 9, 10 and 15, 16, 17 open. */
  void pick(String name) {
    // Items are matched by their toString(), so the name must equal the list entry exactly; a
    // missing name fails the test.
    ListView list = find(dialog().findViewById(android.R.id.custom), ListView.class);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i).toString().equals(name)) {
        shadowOf(list).performItemClick(i);
        frame();
        return;
      }
    }
    throw new AssertionError("no " + name);
  }

  void type(String text) {
    find(dialog().findViewById(android.R.id.custom), EditText.class).setText(text);
    click(DialogInterface.BUTTON_POSITIVE);
  }

  void tapSpare(int slot) {
    // Piece size is 90% of an eighth of 90% of the board width; slots are 0.8 of that apart around
    // the centre, and the row lies under eight rows of the rounded piece size. With a width of
    // 1000, piece is 101.25, slot 3 lands at x 378.5 and y 5 + 808 + 40.5 = 853.5.
    float piece = board().getWidth() * 0.9f / 8 * 0.9f;
    tapAt(board().getWidth() / 2f + (slot - 4.5f) * 0.8f * piece, 5 + 8 * Math.round(piece) + 0.4f * piece);
  }

  void pastePgn(String movetext) {
    // The three tag lines make the text a PGN game; without them it is refused, as the bare
    // movetext test shows.
    clipboard().setPrimaryClip(ClipData.newPlainText("x", "[Event \"a\"]\n[Site \"b\"]\n[Date \"c\"]\n" + movetext));
    menu(19);
    // Advancing the main looper runs the delayed steps of the load before the result is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    frame();
  }

  void playOpening() {
    for (String move : new String[] {"e2e4", "e7e5", "g1f3"}) {
      move(move);
    }
  }

  @Test
  public void editModePlacesMovesAndRemovesPiecesAndChecksTheResult() throws Exception {
    launch();
    menu(7);
    assertEquals("Start with empty board?", shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    // The empty board still holds both kings on e1 and e8, so no castling bit is set.
    assertEquals("....k.../......../......../......../......../......../......../....K...", pieces());
    assertEquals(0, ENGINE.getFlags());
    tapSpare(3);
    tap("h1");
    // A white rook (slot 3) on h1 with the king on e1 gives White's short castling bit, 4.
    assertEquals(4, ENGINE.getFlags());
    tapSpare(9);
    tap("d5");
    tap("d5");
    tap("e4");
    tap("h1");
    tap("h1");
    // The queen from slot 9 ends on e4 and the h1 rook has been taken off, which clears bit 4
    // again.
    assertEquals("....k.../......../......../......../....q.../......../......../....K...", pieces());
    assertEquals(0, ENGINE.getFlags());
    // A second tap on the spare row keeps the spare piece picked after a board pick.
    tapSpare(3);
    tapSpare(5);
    tap("h1");
    assertEquals(4, ENGINE.getFlags());
    tap("h1");
    tap("h2");
    // The rook leaving its corner takes the castling bit with it.
    assertEquals(0, ENGINE.getFlags());
    // Item 4 hands the move to Black; White's king on e1 is then in check from the queen on e4, so
    // the position is refused.
    assertTrue(menu(4));
    assertTrue(ENGINE.isBlackToMove());
    menu(7);
    assertEquals("Illegal: side not to move in check", toast());
    assertTrue(app.isEditMode());
    menu(4);
    // Eight white pawns fill rank 3; the ninth on d2 is too many.
    for (char file = 'a'; file <= 'h'; file++) {
      tapSpare(0);
      tap(file + "3");
    }
    tapSpare(0);
    tap("d2");
    menu(7);
    assertEquals("Illegal: too many white pawns or white promotions", toast());
    // Two taps on d2 remove the ninth pawn, and item 7 then leaves edit mode.
    tap("d2");
    tap("d2");
    menu(7);
    assertFalse(app.isEditMode());
    assertEquals("....k.../......../......../......../....q.../PPPPPPPP/.......R/....K...", pieces());
  }

  @Test
  public void fenFilesAndClipboard() throws Exception {
    launch();
    assertTrue(menu(6));
    playOpening();
    assertTrue(menu(9));
    pick("<New file>");
    type("pos");
    File file = new File(app.getFilesDir(), "pos.fen");
    String fen = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 1";
    // The saved FEN has Black to move after Nf3 and a halfmove clock of 1, followed by a newline.
    assertEquals(fen + "\n", new String(Files.readAllBytes(file.toPath())));
    menu(11);
    assertEquals(fen, clip());
    menu(2);
    assertTrue(menu(9));
    pick("pos.fen");
    assertEquals("Overwrite existing file pos.fen?", shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    // The new game's start position has replaced the earlier contents after the overwrite.
    assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w"));
    Files.write(file.toPath(), (fen + "\n").getBytes());
    assertTrue(menu(8));
    pick("pos.fen");
    assertEquals(AFTER_NF3, pieces());
    assertTrue(ENGINE.isBlackToMove());
    // The clipboard string has only seven ranks, so it is refused and the board stays as it was.
    clipboard().setPrimaryClip(ClipData.newPlainText("x", "rnbqkbnr/pppppppp/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"));
    menu(12);
    assertTrue(ShadowToast.showedToast("No valid fen string in clipboard."));
    assertEquals(AFTER_NF3, pieces());
    paste("4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1");
    assertEquals("....k.../......../......../......../......../......../......../R...K..R", pieces());
    try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "kingless.fen"))) {
      writer.write("8/8/8/8/8/8/8/4K3 w - - 0 1\n");
    }
    assertTrue(menu(8));
    pick("kingless.fen");
    // A position without a black king is reported and opens edit mode, which cannot be left until
    // it is legal.
    assertTrue(ShadowToast.showedToast("Illegal position read."));
    assertTrue(app.isEditMode());
    menu(7);
    assertEquals("Illegal: wrong number of kings", toast());
    menu(10);
    pick("pos.fen");
    assertEquals("File pos.fen has been deleted", toast());
    assertFalse(file.exists());
  }

  @Test
  public void testPositionsAtRandomAndByNumber() throws Exception {
    launch();
    assertTrue(menu(13));
    // Each test position comes with its best move, shown in a toast starting with bm.
    assertTrue(toast().startsWith("bm "));
    assertTrue(menu(14));
    type("7");
    assertEquals("bm Rh8#;", toast());
    assertEquals("k......./......../.K....../......../......../......../......../.......R", pieces());
    assertTrue(menu(14));
    // Position 99 is out of range, so the first one is used instead.
    type("99");
    assertTrue(ShadowToast.showedToast("Outside range, first position taken"));
    assertEquals("bm Bb5;", toast());
  }

  @Test
  public void pgnFilesClipboardAndReplay() throws Exception {
    launch();
    assertTrue(menu(6));
    playOpening();
    assertTrue(menu(16));
    pick("<New file>");
    type("game");
    File file = new File(app.getFilesDir(), "game.pgn");
    String saved = new String(Files.readAllBytes(file.toPath()));
    assertTrue(saved.startsWith("[Event \"?\"]\n[Site"));
    assertTrue(saved.contains("[White \"Player\"]\n[Black \"Senior Chess\"]"));
    // The movetext ends with a space after the last move.
    assertTrue(saved.endsWith("1. e4 e5 2. Nf3 "));
    menu(18);
    assertTrue(clip().contains("[Result \"*\"]") && clip().endsWith("1. e4 e5 2. Nf3 "));
    menu(2);
    assertTrue(menu(15));
    pick("game.pgn");
    assertEquals("Stop movie", shadowOf(app).getOptionsMenu().findItem(3).getTitle());
    // The replay started by loading the game has stepped to ply 2 after three seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    frame();
    assertEquals(2, app.getViewPly());
    menu(3);
    assertEquals("Use current position to play", shadowOf(app).getOptionsMenu().findItem(3).getTitle());
    // The first, previous, next and last buttons share one row; each tap lands 5 pixels inside a
    // button.
    int buttons = board().getButtonTop() + 5;
    tapAt(board().getXLast() + 5, buttons);
    assertEquals(AFTER_NF3, pieces());
    tapAt(board().getXFirst() + 5, buttons);
    assertEquals(0, app.getViewPly());
    tapAt(board().getXNext() + 5, buttons);
    tapAt(board().getXNext() + 5, buttons);
    // Next, next, previous from ply 0 leaves ply 1, the position after e4.
    tapAt(board().getXPrevious() + 5, buttons);
    assertEquals("rnbqkbnr/pppppppp/......../......../....P.../......../PPPP.PPP/RNBQKBNR", pieces());
    // Playing from the viewed position cuts the game to one ply, with Black to move in user mode.
    menu(3);
    assertEquals(1, app.getMoveCount());
    assertEquals(app.getModeUser(), app.getMode());
    assertTrue(ENGINE.isBlackToMove());
    clipboard().setPrimaryClip(ClipData.newPlainText("x", "1. e4 e5 2. Nf3"));
    menu(19);
    assertTrue(ShadowToast.showedToast("Not a valid PGN file."));
    // Loading stops at the bad move and keeps the two plies before it.
    pastePgn("1. e4 e5 2. Qz9 Nc6");
    assertEquals("Move 2. Qz9 found in game file.", toast());
    assertEquals(2, app.getMoveCount());
    pastePgn("1. e4 e5 {end}\n\n[Event \"d\"]\n[Site \"e\"]\n[Date \"f\"]\n1. d4 d5 2. c4 *");
    assertTrue(ShadowToast.showedToast("Only first game of pgn file used."));
    assertEquals(2, app.getMoveCount());
    pastePgn("1. e4 e5 2. Nf3 {end}");
    assertEquals(3, app.getMoveCount());
    // An unclosed comment still keeps the move before it.
    pastePgn("1. e4 {");
    assertEquals(1, app.getMoveCount());
    menu(17);
    pick("game.pgn");
    assertFalse(file.exists());
  }

  @Test
  public void pauseAndResumeRestoreTheGame() throws Exception {
    launch();
    // A pause and resume with nothing pending must leave the game unchanged.
    controller.pause().resume();
    // A pause while the machine searches keeps its move, whether the search ends before the
    // resume or after it.
    move("d2d3");
    controller.pause();
    waitForMachine();
    controller.resume();
    assertEquals(2, app.getMoveCount());
    move("g2g3");
    controller.pause().resume();
    waitForMachine();
    assertEquals(4, app.getMoveCount());
    assertTrue(log().contains(" 2. g3"));
    menu(2);
    assertTrue(menu(6));
    playOpening();
    // White's king goes to e2 and back, so White may no longer castle.
    for (String move : new String[] {"b8c6", "f1c4", "c6b8", "e1e2", "b8c6", "e2e1", "c6b8"}) {
      move(move);
    }
    String before = pieces();
    // Items 51 and 20 flip the board and set the weak-move rate; the restart must keep these
    // settings with item 25's search level.
    menu(25);
    menu(51);
    menu(20);
    type("30");
    assertEquals("About 3 in every 10 moves may be weak ones.", toast());
    // The activity is destroyed and launched again, so everything checked below must come from
    // saved state.
    controller.pause().stop().destroy();
    launch();
    assertEquals(before, pieces());
    // White lost castling when the king moved, so only Black's two bits (1 and 2) remain and e1g1
    // is refused.
    assertEquals(3, ENGINE.getFlags());
    move("e1g1");
    assertEquals(10, app.getMoveCount());
    assertTrue(log().contains("1. e4             e5\n 2. Nf3"));
    assertEquals(0, app.getSearchLevel());
    assertEquals("30% of machine moves may be weak ones", toast());
    assertEquals(1, app.getViewSide());
    assertTrue(app.isOnlyUserMode());
    // One undo takes back two plies, 10 to 8, so the king is back on e2 before e2e1 makes it 9.
    assertTrue(menu(3));
    assertEquals("r.bqkbnr/pppp.ppp/..n...../....p.../..B.P.../.....N../PPPPKPPP/RNBQ...R", pieces());
    move("e2e1");
    assertEquals(9, app.getMoveCount());
  }

  @Test
  public void pauseDuringReplayKeepsTheViewedPly() throws Exception {
    launch();
    clipboard().setPrimaryClip(ClipData.newPlainText("x", "[Event \"a\"]\n[Site \"b\"]\n[Date \"c\"]\n1. e4 e5 2. Nf3 Nc6"));
    menu(19);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    frame();
    // Stopping the replay after five seconds leaves it at ply 3 of 4.
    menu(3);
    assertEquals(3, app.getViewPly());
    controller.pause().stop().destroy();
    launch();
    // After the restart the viewed ply, the full game and analysis mode are back, so Next still
    // shows Nc6.
    assertEquals(app.getModeAnalysis(), app.getMode());
    assertEquals(3, app.getViewPly());
    assertEquals(4, app.getMoveCount());
    assertEquals(AFTER_NF3, pieces());
    tapAt(board().getXNext() + 5, board().getButtonTop() + 5);
    assertEquals("r.bqkbnr/pppp.ppp/..n...../....p.../....P.../.....N../PPPP.PPP/RNBQKB.R", pieces());
  }
}
