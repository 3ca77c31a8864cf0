package leen.ammeraal.chess;

/**
 * The legal moves of the side to move, as the engine generates them.
 */
public class GeneratedMoves {
  private int[] moves = new int[0];

  public void generate() {
    moves = exampleJNI.generateLegalMoves();
  }

  public int getCount() {
    return moves.length;
  }

  public int[] getMoves() {
    return moves;
  }
}
