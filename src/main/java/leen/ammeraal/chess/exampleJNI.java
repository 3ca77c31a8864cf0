/*
 * Declares the engine's functions as static native methods with no Java bodies, which the JVM
 * binds to functions of a native library when they are called. That library has to be loaded
 * before the first call; otherwise the call fails with UnsatisfiedLinkError. Most of the methods
 * pass or return only primitives. The exceptions are two string inputs, one string result and one
 * int array.
 */
package leen.ammeraal.chess;

/**
 * The native methods of the engine library "example" (src/main/c), which QueenyChess's companion
 * object loads.
 */
public class exampleJNI {
  public final static native void initmain();
  public final static native void initgame();
  public final static native void initbb();
  public final static native void reset1(boolean resetState);
  public final static native void setPieceOnSquare(int square, int piece);
  public final static native int getPieceOnSquare(int square);
  public final static native boolean getBlackToMove();
  public final static native void setBlackToMove(boolean b);
  public final static native int getFlags1();
  public final static native void setFlags1(int flags);
  public final static native boolean wInCheck();
  public final static native boolean bInCheck();
  /**
   * Only this method returns an array. The move holder keeps the reference it gets and uses its
   * length as the move count, and it calls this again for every new generation.
   */
  public final static native int[] generateLegalMoves();
  public final static native int doMove1(int move);
  /**
   * The flags have to be supplied here because no Java-side state keeps them between a move and
   * its undo.
   */
  public final static native void undoMove1(int move, int flags);
  public final static native String moveInPgn_get();
  public final static native int errorcodefromdomove_get();
  public final static native int loadPos1(String position);
  public final static native int parsePgn(String token);
  public final static native int getNDraw50();
  public final static native int repetition1();
  public final static native boolean insufficientMaterial();
  public final static native boolean endOfGame_get();
  public final static native void freshHashKey();
  public final static native void clearHash();
  public final static native void setrealmovesn(int n);
  public final static native void setrealmoveselt(int i, int move);
  public final static native void buildOpeningsBook();
  public final static native boolean getAfterOpening();
  public final static native void machineMove1();
  public final static native int bestMoveGlobal_get();
  public final static native int bestValGlobal_get();
  public final static native int recDepth_get();
  /**
   * Like the three setters after it, this has no matching getter, so the value can be written from
   * Java but not read back.
   */
  public final static native void timeIsUp_set(boolean value);
  public final static native void oddInterval_set(double value);
  public final static native void oddCount_set(double value);
  public final static native void nOddCount_set(int value);
  public final static native void cleanUp();
  public final static native boolean searchCancelled_get();
}
