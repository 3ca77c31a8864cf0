/*
 * Checks what the app makes of moves entered by taps: legal and illegal moves, promotion, game
 * ends, undo, the flipped board and sound. Each test launches the app through the ChessTestBase
 * helpers, usually turns on only-user moves so the machine does not reply, and often loads a
 * position with setUp. Results are read back from the board dump, the move log, the move text and
 * the engine's castling flags.
 */
package leen.ammeraal.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;

/** Moves by taps and what the rules make of them. */
public class PlayTest extends ChessTestBase {
  /**
   * The board dump that pieces() returns: rank 8 down to rank 1, one character per square, dot for
   * an empty square.
   */
  private static final String START = "rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR";

  /** Pastes a FEN line (item 12) and switches to only-user moves (item 6). */
  void setUp(String fen) {
    paste(fen);
    assertTrue(menu(6));
  }

  @Test
  public void userMovesByTapsInOnlyUserMode() throws Exception {
    launch();
    assertTrue(menu(6));
    assertEquals("Back to play mode", shadowOf(app).getOptionsMenu().findItem(6).getTitle());
    // Only-user mode lets the user make both sides' moves, so e4 is followed by a Black move
    // entered by hand.
    move("e2e4");
    assertTrue(log().contains("1. e4"));
    // With Black to move, a White move (d2d4) and an impossible pawn jump (e7e4) are both refused,
    // so the count stays at 1 until e7e5.
    move("d2d4");
    move("e7e4");
    assertEquals(1, app.getMoveCount());
    move("e7e5");
    assertEquals(2, app.getMoveCount());
    assertTrue(log().contains("e5"));
    assertEquals("  Only user moves", moveText());
    assertTrue(menu(6));
    assertFalse(app.isOnlyUserMode());
    assertEquals("Only user moves", shadowOf(app).getOptionsMenu().findItem(6).getTitle());
  }

  @Test
  public void promotionAsksForThePiece() throws Exception {
    launch();
    setUp("1n2k3/P6p/8/8/8/8/8/4K3 w - - 0 1");
    // A pawn on a7 cannot reach c8, so no promotion dialog opens and the board is unchanged.
    move("a7c8");
    assertNull(dialog());
    assertEquals(".n..k.../P......p/......../......../......../......../......../....K...", pieces());
    move("a7b8");
    assertEquals("Promote to", shadowOf(dialog()).getTitle());
    // Item 1 of the piece list gives a rook, as the logged axb8=R shows.
    shadowOf(dialog()).clickOnItem(1);
    frame();
    assertEquals(".R..k.../.......p/......../......../......../......../......../....K...", pieces());
    assertTrue(log().contains("axb8=R"));
  }

  @Test
  public void gameEndsAreReportedAndTheMachineStops() throws Exception {
    launch();
    assertTrue(menu(6));
    // Fool's mate: after 1. f3 e5 2. g4 Qh4 White is mated.
    for (String move : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) {
      move(move);
    }
    assertEquals("Checkmate: 0-1", moveText());
    assertTrue(log().contains("Qh4# 0-1"));
    // After mate the machine stays idle and makes no fifth move.
    menu(5);
    assertEquals(app.getStateIdle(), app.getMachineState());
    assertEquals(4, app.getMoveCount());
    setUp("k7/8/2Q5/8/8/8/8/7K w - - 0 1");
    // Qb6 leaves the a8 king with no legal move while not in check.
    move("c6b6");
    assertEquals("Stalemate: 1/2 - 1/2", moveText());
    assertTrue(log().contains("Qb6 stalemate"));
    setUp("k7/8/8/8/8/8/1r6/K7 w - - 0 1");
    move("a1b2");
    assertEquals("Insufficient material: 1/2 - 1/2", moveText());
    // The halfmove clock starts at 99, so one quiet rook move brings it to 100 half-moves.
    setUp("k7/8/8/8/8/8/8/KR6 w - - 99 1");
    move("b1b2");
    assertEquals("50 moves rule: 1/2 - 1/2", moveText());
    menu(2);
    assertTrue(menu(6));
    // Both knights go out and back twice, so the start position occurs for the third time after
    // the eighth ply.
    for (String move : new String[] {"g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1", "f6g8"}) {
      move(move);
    }
    assertEquals("3-fold repetition: 1/2 - 1/2", moveText());
  }

  @Test
  public void undoTakesBackCapturesCastlingEnPassantAndPromotion() throws Exception {
    launch();
    setUp("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
    move("e1g1");
    move("e8c8");
    assertTrue(log().contains("O-O            O-O-O"));
    // One undo takes back both castlings, leaving White to move again for e1c1.
    assertTrue(menu(3));
    assertEquals("r...k..r/......../......../......../......../......../......../R...K..R", pieces());
    move("e1c1");
    assertEquals("r...k..r/......../......../......../......../......../......../..KR...R", pieces());
    setUp("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3K2R b KQkq - 0 1");
    move("a7a6");
    move("a2a3");
    assertTrue(menu(3));
    // 15 means all four castling rights are back; the pause test shows 3 left once only White has
    // lost them.
    assertEquals(15, ENGINE.getFlags());
    move("e8g8");
    assertEquals("r....rk./pppppppp/......../......../......../......../PPPPPPPP/R...K..R", pieces());
    setUp("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
    move("d7d5");
    // exd6 en passant removes the d5 pawn; the undo then restores both the d7 pawn and the e5
    // pawn.
    move("e5d6");
    assertEquals("....k.../......../...P..../......../......../......../......../....K...", pieces());
    assertTrue(menu(3));
    assertEquals("....k.../...p..../......../....P.../......../......../......../....K...", pieces());
    setUp("1n2k3/P6p/8/8/8/8/8/4K3 w - - 0 1");
    move("a7b8");
    shadowOf(dialog()).clickOnItem(0);
    move("h7h6");
    // The undo takes back both h7h6 and the promotion, so the knight is back on b8 and no move is
    // left.
    assertTrue(menu(3));
    assertEquals(".n..k.../P......p/......../......../......../......../......../....K...", pieces());
    assertEquals(0, app.getMoveCount());
  }

  @Test
  public void undoImageTakesBackTheUserMoveAndTheMachineReply() throws Exception {
    launch();
    move("e2e4");
    waitForMachine();
    assertEquals(2, app.getMoveCount());
    app.getUndoImage().performClick();
    frame();
    assertEquals(START, pieces());
    assertEquals(0, app.getMoveCount());
  }

  @Test
  public void viewForBlackTurnsTheBoardForTaps() throws Exception {
    launch();
    assertTrue(menu(51));
    assertTrue(menu(6));
    float cell = cell();
    // The eight cells are centred horizontally; 5 is the board's top offset used by every tap
    // here.
    float left = (board().getWidth() - 8 * cell) / 2;
    // e2 is drawn in the fourth column of the second row from the top when Black is below.
    tapAt(left + 3.5f * cell, 5 + 1.5f * cell);
    // e4 is in the fourth row from the top with Black below.
    tapAt(left + 3.5f * cell, 5 + 3.5f * cell);
    assertTrue(log().contains("1. e4"));
  }

  @Test
  public void soundPlaysOnlyWhenSwitchedOn() throws Exception {
    launch();
    // soundPool is private, so it is read by reflection to check which sounds were played.
    Field field = QueenyChess.class.getDeclaredField("soundPool");
    field.setAccessible(true);
    SoundPool sounds = (SoundPool) field.get(app);
    assertTrue(menu(6));
    move("e2e4");
    assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.movegen));
    // Item 60 switches sound on; it is switched off again before the last check.
    assertTrue(menu(60));
    move("e7e5");
    assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.movegen));
    // Scholar's mate ends the game with Qxf7, which plays the end-of-game sound.
    for (String move : new String[] {"d1h5", "b8c6", "f1c4", "g8f6", "h5f7"}) {
      move(move);
    }
    assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.eoggen));
    assertTrue(menu(60));
    // Recorded plays are cleared so that only sounds after sound is off are checked.
    shadowOf(sounds).clearPlayed();
    menu(2);
    assertTrue(menu(6));
    move("e2e4");
    assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.movegen));
  }
}
