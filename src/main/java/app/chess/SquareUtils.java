package app.chess;

/**
 * Square and piece helpers shared by the activity and the board view. Squares are 8 * row + col,
 * piece codes are pawn 1, knight 2, bishop 4, rook 8, queen 16, king 32, plus 128 for black.
 */
public final class SquareUtils {
  /**
   * The app's own test positions, EPD lines each with the best move after "bm". Numbers 1-5 are
   * middlegame positions, 6-10 endgames.
   */
  public static final String[] testPositions = {
    "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - bm Bb5;",
    "r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - bm Qxf7#;",
    "r1bqk2r/pppp1ppp/2n2n2/2b1p3/2B1P3/3P1N2/PPP2PPP/RNBQK2R w KQkq - bm O-O;",
    "r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5Q2/PPPP1PPP/RNB1K1NR b KQkq - bm Nf6;",
    "r2qkbnr/ppp2ppp/2np4/4p3/2B1P1b1/3P1N2/PPP2PPP/RNBQK2R w KQkq - bm Bxf7+;",
    "6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - bm Rd8#;",
    "k7/8/1K6/8/8/8/8/7R w - - bm Rh8#;",
    "8/P7/8/8/8/8/k7/4K3 w - - bm a8=Q;",
    "8/8/8/3k4/8/8/3P4/3K4 w - - bm Ke2;",
    "4k3/8/8/3q4/8/2N5/8/4K3 w - - bm Nxd5;"
  };

  private static final int[] PIECES = {0, 1, 2, 4, 8, 16, 32, 129, 130, 132, 136, 144, 160};

  private SquareUtils() {
  }

  /**
   * 0 for an empty square, 1-6 for a white pawn..king, 7-12 for a black one.
   */
  public static int toImageIndex(int piece) {
    for (int i = 0; i < PIECES.length; i++) {
      if (PIECES[i] == piece) {
        return i;
      }
    }
    return 0;
  }

  public static int toPiece(int index) {
    return PIECES[index];
  }

  public static int rowOf(int square) {
    return square >> 3;
  }

  public static int colOf(int square) {
    return square & 7;
  }

  public static int squareOf(int row, int col) {
    return 8 * row + col;
  }

  /**
   * The move as "Ng1-f3", "e4xd5" or "e7-e8=Q"; the piece letter only with withLetter.
   */
  public static String moveNotation(int code, int piece, boolean withLetter) {
    int from = (code >> 6) & 63;
    int to = code & 63;
    int promotion = (code >> 20) & 63;
    boolean capture = ((code >> 12) & 255) != 0 || (code & 0x10000000) != 0;
    String text = withLetter ? letter(piece) : "";
    text += squareName(from) + (capture ? "x" : "-") + squareName(to);
    return promotion == 0 ? text : text + "=" + letter(promotion);
  }

  private static String letter(int piece) {
    switch (piece & 63) {
      case 2: return "N";
      case 4: return "B";
      case 8: return "R";
      case 16: return "Q";
      case 32: return "K";
      default: return "";
    }
  }

  private static String squareName(int square) {
    return "" + (char) ('a' + colOf(square)) + (char) ('1' + rowOf(square));
  }
}
