/*
 * Gives each native engine function of exampleJNI a static method of the same name, parameters and
 * return type, and each one forwards its arguments and returns the native result unchanged. The
 * class has no fields, so the board, side to move, flags, hash and search results are all kept
 * behind the native calls. Any order those calls need is enforced there, not here.
 */
package app.chess;

import leen.ammeraal.chess.exampleJNI;

/**
 * The engine's functions under their own names, each forwarding to the native method of
 * exampleJNI.
 */
public final class Companion {
  /**
   * Private and empty so that no instance can be made; every member is static and reaches the
   * engine only through exampleJNI.
   */
  private Companion() {
  }

  public static void initmain() {
    exampleJNI.initmain();
  }

  public static void initgame() {
    exampleJNI.initgame();
  }

  public static void initbb() {
    exampleJNI.initbb();
  }

  /**
   * The flag is passed through as is; what true or false changes is decided entirely on the native
   * side.
   */
  public static void reset1(boolean resetState) {
    exampleJNI.reset1(resetState);
  }

  public static void setPieceOnSquare(int square, int piece) {
    exampleJNI.setPieceOnSquare(square, piece);
  }

  public static int getPieceOnSquare(int square) {
    return exampleJNI.getPieceOnSquare(square);
  }

  public static boolean getBlackToMove() {
    return exampleJNI.getBlackToMove();
  }

  public static void setBlackToMove(boolean b) {
    exampleJNI.setBlackToMove(b);
  }

  public static int getFlags1() {
    return exampleJNI.getFlags1();
  }

  public static void setFlags1(int flags) {
    exampleJNI.setFlags1(flags);
  }

  public static boolean wInCheck() {
    return exampleJNI.wInCheck();
  }

  public static boolean bInCheck() {
    return exampleJNI.bInCheck();
  }

  public static int doMove1(int move) {
    return exampleJNI.doMove1(move);
  }

  /**
   * The flags come in as a separate argument because this class remembers nothing between calls. A
   * caller that wants to take a move back has to supply them itself, for instance a value read
   * with getFlags1 before the matching doMove1.
   */
  public static void undoMove1(int move, int flags) {
    exampleJNI.undoMove1(move, flags);
  }

  public static String moveInPgn_get() {
    return exampleJNI.moveInPgn_get();
  }

  public static int errorcodefromdomove_get() {
    return exampleJNI.errorcodefromdomove_get();
  }

  public static int loadPos1(String position) {
    return exampleJNI.loadPos1(position);
  }

  public static int parsePgn(String token) {
    return exampleJNI.parsePgn(token);
  }

  public static int getNDraw50() {
    return exampleJNI.getNDraw50();
  }

  public static int repetition1() {
    return exampleJNI.repetition1();
  }

  public static boolean insufficientMaterial() {
    return exampleJNI.insufficientMaterial();
  }

  public static boolean endOfGame_get() {
    return exampleJNI.endOfGame_get();
  }

  public static void freshHashKey() {
    exampleJNI.freshHashKey();
  }

  public static void clearHash() {
    exampleJNI.clearHash();
  }

  public static void setrealmovesn(int n) {
    exampleJNI.setrealmovesn(n);
  }

  public static void setrealmoveselt(int i, int move) {
    exampleJNI.setrealmoveselt(i, move);
  }

  public static void buildOpeningsBook() {
    exampleJNI.buildOpeningsBook();
  }

  public static boolean getAfterOpening() {
    return exampleJNI.getAfterOpening();
  }

  public static void machineMove1() {
    exampleJNI.machineMove1();
  }

  public static int bestMoveGlobal_get() {
    return exampleJNI.bestMoveGlobal_get();
  }

  public static int bestValGlobal_get() {
    return exampleJNI.bestValGlobal_get();
  }

  public static int recDepth_get() {
    return exampleJNI.recDepth_get();
  }

  /**
   * Only setters are forwarded for this value and the three odd-move values below, so Java code
   * going through this class cannot read any of them back.
   */
  public static void timeIsUp_set(boolean value) {
    exampleJNI.timeIsUp_set(value);
  }

  public static void oddInterval_set(double value) {
    exampleJNI.oddInterval_set(value);
  }

  public static void oddCount_set(double value) {
    exampleJNI.oddCount_set(value);
  }

  public static void nOddCount_set(int value) {
    exampleJNI.nOddCount_set(value);
  }

  public static void cleanUp() {
    exampleJNI.cleanUp();
  }

  public static boolean searchCancelled_get() {
    return exampleJNI.searchCancelled_get();
  }
}
