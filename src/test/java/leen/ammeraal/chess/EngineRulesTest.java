/*
 * Drives the engine from the test side: legal-move counts to fixed depths, reading and writing
 * moves in SAN, loading position text, and the draw rules. Each test launches the app first and
 * then works on the engine object directly. Positions are set with loadPosition, so no test
 * depends on the board left by an earlier test.
 */
package leen.ammeraal.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's rules as the app reaches them: ChessEngine and GeneratedMoves. */
public class EngineRulesTest extends ChessTestBase {
  private final GeneratedMoves generated = new GeneratedMoves();

  /**
   * Counts move paths of the given depth. At depth 1 it takes the number of legal moves without
   * playing them. Deeper down, each move is played, the level below is counted, and the move is
   * undone with the flags read just before it. The local reference is taken before recursing
   * because each deeper generate call replaces the holder's array.
   */
  private long perft(int depth) {
    generated.generate();
    int[] moves = generated.getMoves();
    if (depth == 1) {
      return moves.length;
    }
    long count = 0;
    for (int move : moves) {
      int flags = ENGINE.getFlags();
      ENGINE.doMove(move);
      count += perft(depth - 1);
      ENGINE.undoMove(move, flags);
    }
    return count;
  }

  private long perft(String fen, int depth) {
    assertEquals(0, ENGINE.loadPosition(fen));
    long count = perft(depth);
    // The placement part of the rebuilt FEN must equal the input's, which shows every move was
    // undone. Both strings are cut at the input's first space, so for the start position only
    // "rnbqkbnr/.../RNBQKBNR" is compared.
    assertEquals(fen.substring(0, fen.indexOf(' ')), new MakeFenArray().makeFen().substring(0, fen.indexOf(' ')));
    return count;
  }

  @Test
  public void legalMovesCountAsKnown() throws Exception {
    launch();
    // Known move-path counts: pins, checks, castling through check, en passant, promotions.
    assertEquals(8902, perft("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 3));
    assertEquals(97862, perft("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1", 3));
    assertEquals(43238, perft("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1", 4));
    assertEquals(9467, perft("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1", 3));
    assertEquals(62379, perft("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8", 3));
  }

  /** Plays the move that a SAN token names and gives back the engine's SAN of it. */
  private String play(String fen, String token) {
    assertEquals(0, ENGINE.loadPosition(fen));
    int move = ENGINE.parsePgn(token);
    // A negative result means the token names no legal move; the token itself is the failure
    // message.
    assertTrue(token, move >= 0);
    ENGINE.doMove(move);
    assertEquals(0, ENGINE.getErrorCodeFromDoMove());
    return ENGINE.getMoveInPgn();
  }

  @Test
  public void sanIsWrittenAndReadWithDisambiguationCastlingPromotionAndEnPassant() throws Exception {
    launch();
    String rooks = "4k3/8/8/8/8/8/4K3/R6R w - - 0 1";
    // With rooks on a1 and h1 that both reach d1, plain Rd1 is refused as ambiguous, while a file
    // letter picks one rook. The "+" typed after Rhd1 is accepted, but the written SAN leaves it
    // out.
    assertEquals("Rad1", play(rooks, "Rad1"));
    assertEquals("Rhd1", play(rooks, "Rhd1+"));
    assertTrue(ENGINE.parsePgn("Rd1") < 0);
    assertEquals("R1a3", play("4k3/8/8/R7/8/8/4K3/R7 w - - 0 1", "R1a3"));
    assertEquals("Qh4e1", play("2k5/8/8/8/4Q2Q/8/8/K6Q w - - 0 1", "Qh4e1"));
    String castles = "r3k2r/8/8/3pP3/8/8/8/R3K2R w KQkq d6 0 1";
    assertEquals("exd6", play(castles, "exd6!?"));
    // Square 35 is 8 * 4 + 3, that is d5, where the black pawn stood. After the en passant capture
    // exd6 it must be empty, and the "!?" after the token is ignored.
    assertEquals(0, ENGINE.getPieceOnSquare(35));
    assertEquals("O-O-O", play(castles, "O-O-O"));
    // Square 3 is d1; 8 there is a white rook, placed by the long castling.
    assertEquals(8, ENGINE.getPieceOnSquare(3));
    assertEquals("O-O", play(castles, "0-0"));
    assertEquals("e8=N", play("8/4P3/8/8/8/8/k7/4K3 w - - 0 1", "e8N"));
    // Square 60 is 8 * 7 + 4, that is e8. The 2 found there means e8N promoted to a knight; the
    // bare e8 below gives a queen.
    assertEquals(2, ENGINE.getPieceOnSquare(60));
    assertEquals("e8=Q", play("8/4P3/8/8/8/8/k7/4K3 w - - 0 1", "e8"));
    assertEquals("Nbd7", play("rnbqkb1r/ppp2ppp/5n2/3pp3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 0 1", "Nbd7"));
    // A pinned piece may not move; castling is refused out of, through and into check.
    assertTrue(ENGINE.loadPosition("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1") == 0 && ENGINE.parsePgn("Bd3") < 0);
    // The rook on f2 attacks f1, so short castling would pass through an attacked square and is
    // refused. Long castling over d1 and c1 is allowed.
    assertTrue(ENGINE.loadPosition("4k3/8/8/8/8/8/5r2/R3K2R w KQ - 0 1") == 0 && ENGINE.parsePgn("O-O") < 0);
    assertTrue(ENGINE.parsePgn("O-O-O") >= 0);
    // Both are rejected: a square off the board, and a knight move for a side that has no knight.
    assertTrue(ENGINE.parsePgn("Qz9") < 0 && ENGINE.parsePgn("Nf6") < 0);
  }

  @Test
  public void positionTextIsCheckedAndABadOneLeavesTheBoard() throws Exception {
    launch();
    // Null and empty text both give -2, which is kept apart from -1 for text that is present but
    // malformed.
    assertEquals(-2, ENGINE.loadPosition(null));
    assertEquals(-2, ENGINE.loadPosition(""));
    String before = pieces();
    // In order, these have seven ranks, a count of 9, an unknown letter, an unknown side and an
    // unknown castling letter. Each must give -1, and after the loop the board must be unchanged.
    for (String bad : new String[] {
        "rnbqkbnr/pppppppp/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
        "rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
        "rnbqkbnr/ppppxppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
        "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq - 0 1",
        "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQxq - 0 1"}) {
      assertEquals(bad, -1, ENGINE.loadPosition(bad));
    }
    assertEquals(before, pieces());
    // An EPD line, with "bm" where the counters would be, still loads: the side comes from the
    // text and the 50-move count is 0.
    assertEquals(0, ENGINE.loadPosition("6k1/5ppp/8/8/8/8/5PPP/3R2K1 b - - bm Rd8#;"));
    assertTrue(ENGINE.isBlackToMove());
    assertEquals(0, ENGINE.getDraw50Count());
  }

  @Test
  public void drawRulesCountMaterialMovesAndRepetitions() throws Exception {
    launch();
    String[][] material = {
        {"8/8/8/4k3/8/8/8/4K3 w - - 0 1", "true"},
        {"8/8/8/4k3/8/8/8/2B1K3 w - - 0 1", "true"},
        {"8/8/8/4k3/8/8/8/1N2K3 w - - 0 1", "true"},
        {"5b2/8/8/4k3/8/8/8/2B1K3 w - - 0 1", "true"},
        {"2b5/8/8/4k3/8/8/8/2B1K3 w - - 0 1", "false"},
        {"8/8/8/4k3/8/8/8/1N2K1N1 w - - 0 1", "false"},
        {"8/8/8/4k3/8/8/4P3/4K3 w - - 0 1", "false"},
        {"8/8/8/4k3/8/8/8/R3K3 w - - 0 1", "false"}};
    // Bishops on f8 and c1 both stand on dark squares, so the position counts as insufficient. On
    // c8 and c1 the bishops stand on opposite colours, which does not count, and neither do two
    // knights, a pawn or a rook.
    for (String[] c : material) {
      ENGINE.loadPosition(c[0]);
      assertEquals(c[0], Boolean.parseBoolean(c[1]), ENGINE.isInsufficientMaterial());
    }
    ENGINE.loadPosition("4k3/8/8/8/8/8/4P3/R3K3 w - - 5 1");
    ENGINE.doMove(ENGINE.parsePgn("Ra2"));
    // The 50-move count starts at 5 from the FEN and a rook move raises it to 6.
    assertEquals(6, ENGINE.getDraw50Count());
    for (String san : new String[] {"Kd8", "Ra1", "Ke8", "Ra2", "Kd8", "Ra1", "Ke8"}) {
      ENGINE.doMove(ENGINE.parsePgn(san));
    }
    // The loaded position, with the rook on a1, the black king on e8 and white to move, comes back
    // after the third and the seventh of these moves. That gives a repetition count of 2, and the
    // engine then reports the end of the game.
    assertEquals(2, ENGINE.getRepetitionCount());
    assertTrue(ENGINE.isEndOfGame());
    // Called with zero for both the move and the flags, after which the repetition count is
    // asserted to have dropped to 1.
    ENGINE.undoMove(0, 0);
    assertEquals(1, ENGINE.getRepetitionCount());
    ENGINE.doMove(ENGINE.parsePgn("Kd7"));
    ENGINE.doMove(ENGINE.parsePgn("e4"));
    // The pawn move to e4 brings both the 50-move count and the repetition count back to 0.
    assertEquals(0, ENGINE.getDraw50Count());
    assertEquals(0, ENGINE.getRepetitionCount());
  }
}
