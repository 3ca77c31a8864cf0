/*
 * Gives one process-wide access point to the chess engine's global state by forwarding each call
 * to a static method of the same-package Companion class, often under a different name. It adds no
 * checks, conversion or locking. ChessBoardView reads pieces and side to move through it, and
 * EngineMoveTask runs machineMove on a pool thread.
 */
package app.chess;

import leen.ammeraal.chess.exampleJNI;

public final class ChessEngine {
  /**
   * Eager singleton; the private constructor allows no other instance.
   */
  public static final ChessEngine INSTANCE = new ChessEngine();

  private ChessEngine() {
  }

  public void setBlackToMove(boolean b) {
    app.chess.Companion.setBlackToMove(b);
  }

  public void setFlags(int flags) {
    app.chess.Companion.setFlags1(flags);
  }

  public void setNOddCount(final int nOddCount) {
    app.chess.Companion.nOddCount_set(nOddCount);
  }

  public void setOddCount(double value) {
    app.chess.Companion.oddCount_set(value);
  }

  public void setOddInterval(double value) {
    app.chess.Companion.oddInterval_set(value);
  }

  /**
   * Same square numbering as getPieceOnSquare.
   */
  public void setPieceOnSquare(int cell, int piece) {
    app.chess.Companion.setPieceOnSquare(cell, piece);
  }

  public void setTimeIsUp(boolean value) {
    app.chess.Companion.timeIsUp_set(value);
  }
  public void setRealMoveSelect(int i, int value) {
    app.chess.Companion.setrealmoveselt(i, value);
  }

  public void setRealMoveCount(int count) {
    app.chess.Companion.setrealmovesn(count);
  }

  public void undoMove(int move, int undoInfo) {
    app.chess.Companion.undoMove1(move, undoInfo);
  }

  public boolean isWhiteInCheck() {
    return app.chess.Companion.wInCheck();
  }

  public boolean isBlackInCheck() {
    return app.chess.Companion.bInCheck();
  }

  public void buildOpeningsBook() {
    app.chess.Companion.buildOpeningsBook();
  }

  public void cleanUp() {
    app.chess.Companion.cleanUp();
  }

  public void clearHash() {
    app.chess.Companion.clearHash();
  }

  public int doMove(int encodedMove) {
    return app.chess.Companion.doMove1(encodedMove);
  }

  public void regenerateHashKey() {
    app.chess.Companion.freshHashKey();
  }

  public boolean isAfterOpening() {
    return app.chess.Companion.getAfterOpening();
  }

  public int getBestMove() {
    return app.chess.Companion.bestMoveGlobal_get();
  }

  public int getBestValue() {
    return app.chess.Companion.bestValGlobal_get();
  }

  /**
   * ChessBoardView reads this only while the activity is not in its thinking state.
   */
  public boolean isBlackToMove() {
    return app.chess.Companion.getBlackToMove();
  }

  public boolean isEndOfGame() {
    return app.chess.Companion.endOfGame_get();
  }

  public int getErrorCodeFromDoMove() {
    return app.chess.Companion.errorcodefromdomove_get();
  }

  public int getFlags() {
    return app.chess.Companion.getFlags1();
  }

  public String getMoveInPgn() {
    return app.chess.Companion.moveInPgn_get();
  }

  public int getDraw50Count() {
    return app.chess.Companion.getNDraw50();
  }

  /**
   * Squares run 0-63 as 8*row+col with row 0 the bottom rank, the layout ChessBoardView draws.
   */
  public int getPieceOnSquare(final int square) {
    return app.chess.Companion.getPieceOnSquare(square);
  }

  public int getRecDepth() {
    return app.chess.Companion.recDepth_get();
  }

  public void initBitboards() {
    app.chess.Companion.initbb();
  }

  public void initGame() {
    app.chess.Companion.initgame();
  }

  public void initMain() {
    app.chess.Companion.initmain();
  }

  public boolean isInsufficientMaterial() {
    return app.chess.Companion.insufficientMaterial();
  }

  public int loadPosition(String position) {
    return app.chess.Companion.loadPos1(position);
  }

  /**
   * Blocks until the engine's move search returns; EngineMoveTask calls it off the main thread.
   */
  public void machineMove() {
    app.chess.Companion.machineMove1();
  }

  public int parsePgn(String pgnMoves) {
    return app.chess.Companion.parsePgn(pgnMoves);
  }

  public void reset(boolean resetState) {
    app.chess.Companion.reset1(resetState);
  }

  public int getRepetitionCount() {
    return app.chess.Companion.repetition1();
  }

  /**
   * True once cleanUp has stopped a search; the next search clears it.
   */
  public boolean isSearchCancelled() {
    return app.chess.Companion.searchCancelled_get();
  }
}
