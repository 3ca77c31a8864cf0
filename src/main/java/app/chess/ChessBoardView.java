/*
 * Draws an 8x8 chessboard from piece bitmaps, along with a side-to-move marker, the last move as a
 * line, and file and rank labels. In edit mode it adds a row of ten spare pieces, and in analysis
 * mode it adds first, previous, next and last buttons. Its state comes from the hosting
 * QueenyChess activity and the ChessEngine singleton. onDraw recomputes the layout fields on every
 * draw, and onTouch hit-tests against those stored values. Moves take two taps: a first
 * ACTION_DOWN picks a square or spare piece, and a second drops it via activity.handleSquareTap.
 * While the engine is thinking, no engine state is read.
 */
package app.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import leen.ammeraal.chess.QueenyChess;

public final class ChessBoardView extends View implements View.OnTouchListener {
  /**
   * The context must be a QueenyChess or the cast in the constructor throws ClassCastException; it
   * supplies bitmaps, modes, move history and the square arrays that are drawn.
   */
  private final QueenyChess activity;
  private int levelShown = -1;
  private final float density;
  private final float imageWidth;
  private final float cellSize;
  private final float pieceSize;
  private float currentStep;
  private final float normalStep;
  private final float reducedStep;
  private final Paint linePaint;
  private final Paint markerPaint;
  private final Paint labelPaint;
  /**
   * Left x of each of the ten spare-piece slots, filled by onDraw in edit mode and searched by
   * slotAt; slot idx lies (idx - 5) slot widths from boardCenterX.
   */
  private final float[] pieceXs = new float[10];
  /**
   * True between the first tap that picks a piece and the second tap that drops it.
   */
  private boolean dragging;
  /**
   * Position of the picking tap; for a spare pick it is moved to the slot centre, and dragY >
   * boardBottom then marks the pick as a spare.
   */
  private float dragX;
  private float dragY;
  private int dragFromCol;
  private int dragFromRow;
  private int col1;
  private int row1;
  private float touchX;
  private float touchY;
  /**
   * col0,row0 and col1,row1 are the endpoints of the move line drawn when moveToShow is set; only
   * the setters change them.
   */
  private int col0;
  private int row0;
  private int dropCol;
  private int dropRow;
  private int draggedPiece;

  private boolean moveToShow;
  private boolean blackToMove;
  private boolean flipped;

  /**
   * Left x that centres the eight squares in the view width, recomputed on each draw.
   */
  private int boardX;
  private int boardLeft;
  private int boardRight;
  private int boardTop;
  private int boardBottom;
  private int boardCenterX;
  private int xFirst;
  private int xPrevious;
  private int xNext;
  private int xLast;
  private int buttonTop;
  /**
   * onDraw clears this on every draw, so a value set through setStartEditEmpty lasts only until
   * the next draw.
   */
  private boolean startEditEmpty;

  public ChessBoardView(Context context, int width) {
    super(context);
    this.activity = (QueenyChess) context;
    this.imageWidth = activity.getImageWidth();
    this.density = activity.getBoardScale();
    // The board spans 90% of the given width; width 800 gives cellSize 90 and pieceSize 81, the
    // square size used in edit mode.
    this.cellSize = width * 0.9f / 8;
    this.pieceSize = cellSize * 0.9f;
    // imageWidth * normalStep equals cellSize, and imageWidth * reducedStep equals pieceSize. The
    // position helpers rely on this.
    this.normalStep = cellSize / imageWidth;
    this.currentStep = normalStep;
    this.reducedStep = normalStep * 0.9f;
    this.linePaint = new Paint();
    linePaint.setTextSize(20 * density);
    this.markerPaint = new Paint();
    markerPaint.setColor(Color.RED);
    markerPaint.setStrokeWidth(3.0f);
    markerPaint.setTextSize(30 * density);
    this.labelPaint = new Paint();
    labelPaint.setTextSize(17 * density);
    setOnTouchListener(this);
  }

  /**
   * Uses currentStep, so the result matches the layout of the last onDraw or onTouch. Example:
   * cellSize 50, boardX 10, col 2 unflipped gives 10 + 100 + 25 = 135.
   */
  private float columnCenterX(int col) {
    int drawCol = flipped ? (7 - col) : col;
    float size = activity.isEditMode() ? pieceSize : cellSize;
    return boardX + drawCol * imageWidth * currentStep + size / 2;
  }

  /**
   * Row 0 is drawn at the bottom, hence 7 - drawRow; when flipped it is drawn at the top.
   */
  private float rowCenterY(int row) {
    int drawRow = flipped ? (7 - row) : row;
    float size = activity.isEditMode() ? pieceSize : cellSize;
    return boardTop + (7 - drawRow) * imageWidth * currentStep + size / 2;
  }

  /**
   * Inverse of columnCenterX: the offset is floored to whole squares. Example: cellSize 50, boardX
   * 10, x 135 gives col 2, or 5 when flipped; x left of the board gives a negative column, which
   * isOnBoard rejects.
   */
  private int columnAt(float x) {
    float step = activity.isEditMode() ? reducedStep : normalStep;
    int col = (int) Math.floor((x - boardX) / (imageWidth * step));
    return flipped ? (7 - col) : col;
  }

  /**
   * Screen rows count down from the top, so unflipped the result is 7 - row: boardTop 5, cellSize
   * 50 and y 60 give screen row 1, board row 6. One square below an unflipped board yields -1.
   */
  private int rowAt(float y) {
    float step = activity.isEditMode() ? reducedStep : normalStep;
    int row = (int) Math.floor((y - boardTop) / (imageWidth * step));
    return flipped ? row : (7 - row);
  }

  private boolean isOnBoard(int col, int row) {
    return col >= 0 && col < 8 && row >= 0 && row < 8;
  }

  // Maps an x position in the row of spare pieces to the image index of that piece.
  private int slotAt(float x) {
    // Scans down from slot 9 for the highest slot whose left edge is strictly below x; anything
    // left of slot 1 counts as slot 0.
    int i = 9;
    while (true) {
      if (x < pieceXs[1]) {
        i = 0;
        break;
      }
      if (pieceXs[i] < x || i - 1 < 0) {
        break;
      }
      i--;
    }
    // Same slot-to-image mapping onDraw uses, so image index 6 is skipped. Example: x between
    // pieceXs[6] and pieceXs[7] gives slot 6, image 8.
    return i < 5 ? i + 1 : i + 2;
  }

  private void updateFlipped() {
    // View side 1 draws the board mirrored, with row 0 at the top.
    flipped = activity.getViewSide() == 1;
  }

  public boolean getBlackToMove() {
    return blackToMove;
  }

  public int getButtonTop() {
    return buttonTop;
  }

  public int getCol0() {
    return col0;
  }

  public int getCol1() {
    return col1;
  }

  public boolean getDragging() {
    return dragging;
  }

  public int getLevelShown() {
    return levelShown;
  }

  public boolean getMoveToShow() {
    return moveToShow;
  }

  public int getRow0() {
    return row0;
  }

  public int getRow1() {
    return row1;
  }

  public boolean getStartEditEmpty() {
    return startEditEmpty;
  }

  public int getXFirst() {
    return xFirst;
  }

  public int getXLast() {
    return xLast;
  }

  public int getXNext() {
    return xNext;
  }

  public int getXPrevious() {
    return xPrevious;
  }

  /**
   * Fills the cache that onDraw draws from while the engine is thinking; onDraw calls this only
   * when no search runs.
   */
  public void refreshPieceImages() {
    for (int i = 0; i < 64; i++) {
      int piece = ChessEngine.INSTANCE.getPieceOnSquare(i);
      activity.getSquareValues()[i] = SquareUtils.toImageIndex(piece);
    }
  }

  public void onDraw(Canvas canvas) {
    int screenWidth = getWidth();
    updateFlipped();
    int level = activity.getSearchLevel();
    // The level toast appears at most once per level change: only before the first move, in user
    // mode, outside edit mode. levelShown starts at -1, so the first draw shows it.
    if (activity.getMoveCount() == 0
        && level != this.levelShown
        && level >= 0
        && level < activity.getLevelNames().length
        && !activity.isEditMode()
        && activity.getMode() == activity.getModeUser()) {
      activity.showToast("Level: " + activity.getLevelNames()[level]);
      this.levelShown = level;
    }
    // During a search the board keeps the image indices cached by the last refreshPieceImages
    // instead of reading the engine.
    if (activity.getMachineState() != activity.getStateThinking()) {
      activity.syncPieces();
    }
    this.linePaint.setColor(Color.BLACK);
    int squareSize;
    // Edit mode shrinks squares to pieceSize so the spare row fits below; currentStep is set here
    // for the position helpers.
    if (activity.isEditMode()) {
      this.currentStep = reducedStep;
      squareSize = Math.round(pieceSize);
    } else {
      this.currentStep = normalStep;
      squareSize = Math.round(cellSize);
    }
    // Example: view width 500 with eight squares of 50 gives boardX 50.
    this.boardX = (int) ((screenWidth - 8 * imageWidth * currentStep) * 0.5);
    if (!activity.isEditMode() && activity.isOnlyUserMode()) {
      TextView moveTextView = activity.getMoveTextView();
      moveTextView.setText("  Only user moves");
    }
    if (activity.getMachineState() != activity.getStateThinking()) {
      refreshPieceImages();
    }
    this.boardTop = 5;
    int col = 0;
    while (col < 8) {
      int row = 7;
      do {
        int drawCol;
        int drawRow;
        if (flipped) {
          drawRow = 7 - row;
          drawCol = 7 - col;
        } else {
          drawCol = col;
          drawRow = row;
        }
        int piece;
        Bitmap pieceBitmap;
        if (activity.getMachineState() == activity.getStateThinking()) {
          // Index 8*row+col with row 0 the bottom rank, the numbering refreshPieceImages reads
          // from ChessEngine.getPieceOnSquare.
          piece = activity.getSquareValues()[(8 * row + col)];
        } else {
          piece = SquareUtils.toImageIndex(activity.getSquarePieces()[(8 * row + col)]);
        }
        // No squares are painted separately; each cell is one bitmap, taken from getBlackPieces or
        // getWhitePieces by the parity of col+row.
        if ((col + row) % 2 == 0) {
          pieceBitmap = activity.getBlackPieces()[piece];
        } else {
          pieceBitmap = activity.getWhitePieces()[piece];
        }
        Bitmap scaled = Bitmap.createScaledBitmap(
            pieceBitmap, squareSize, squareSize, false);
        // Undo shows only when idle in user mode, with more than one move, or one move whose first
        // history entry is nonzero.
        if (activity.getMachineState() == activity.getStateIdle()
            && activity.getMode() == activity.getModeUser()
            && activity.getMoveCount() > 0
            && (activity.getMoveCount() > 1
            || activity.getMoveFromHistory()[0] != 0)) {
          activity.getUndoImage().setVisibility(VISIBLE);
        } else {
          activity.getUndoImage().setVisibility(INVISIBLE);
        }
        canvas.drawBitmap(scaled, boardX + drawCol * squareSize,
            boardTop + (7 - drawRow) * squareSize,
            null);
        --row;
      } while (row >= 0);
      ++col;
    }
    startEditEmpty = false;
    boardLeft = this.boardX;
    boardRight = (int) (boardX + 8 * imageWidth * currentStep);
    boardBottom = (int) (boardTop + 8 * imageWidth * currentStep);
    boardCenterX = (boardLeft + boardRight) / 2;
    if (activity.isEditMode()) {
      int idx = 0;
      while (idx < 10) {
        int pieceId = idx < 5 ? idx + 1 : idx + 2;
        Bitmap pieceImage = activity.getWhitePieces()[pieceId];
        Bitmap pieceImageScaled = Bitmap.createScaledBitmap(pieceImage,
            (int) (pieceSize * 0.80f), (int) (pieceSize * 0.80f), false);
        // Each slot is 0.8 pieceSize wide, five on each side of boardCenterX; the row sits 10
        // pixels below the float-based boardBottom.
        pieceXs[idx] = boardCenterX + (idx - 5) * 0.80f * pieceSize;
        canvas.drawBitmap(pieceImageScaled, pieceXs[idx], boardBottom + 10,
            null);
        idx++;
      }
    }
    boolean machineThinking = activity.getMachineState() == activity.getStateThinking();
    if (!machineThinking) {
      this.blackToMove = ChessEngine.INSTANCE.isBlackToMove();
    }
    // boardRight and boardBottom are replaced with values from the rounded squareSize so the
    // border matches the drawn bitmaps.
    this.boardRight = 8 * squareSize + boardLeft;
    this.boardBottom = 8 * squareSize + boardTop;
    canvas.drawLine(boardLeft, boardTop, boardRight, boardTop, linePaint);
    canvas.drawLine(boardRight, boardTop, boardRight, boardBottom, linePaint);
    canvas.drawLine(boardRight, boardBottom, boardLeft, boardBottom, linePaint);
    canvas.drawLine(boardLeft, boardBottom, boardLeft, boardTop, linePaint);

    float markerX;
    float markerY;
    // Black to move on an unflipped board puts the marker at the top-right corner; flipping or the
    // other side to move swaps it to the bottom.
    if (blackToMove ^ flipped) {
      markerX = boardRight + 5 * density;
      markerY = boardTop - 5 * density;
    } else {
      markerX = boardRight + 5 * density;
      markerY = boardBottom + 5 * density;
    }
    canvas.drawCircle(markerX, markerY,
           10 * density, markerPaint);
    if (dragging) {
      // A board pick is marked at its square's centre; a spare pick, whose dragY lies below the
      // board, is marked at the slot centre stored in dragX/dragY.
      float drawX = dragY < boardBottom ? columnCenterX(dragFromCol) : dragX;
      float drawY = dragY < boardBottom ? rowCenterY(dragFromRow) : dragY;
      canvas.drawCircle(drawX, drawY, 10 * density, markerPaint);
    }
    // pendingFlag suppresses the move line for one draw only, since it is cleared right after.
    if (moveToShow && activity.getMoveCount() > 0
        && !activity.isPendingFlag()) {
      canvas.drawLine(columnCenterX(col0), rowCenterY(row0),
          columnCenterX(col1), rowCenterY(row1),
          markerPaint);
    }
    activity.setPendingFlag(false);
    labelPaint.setTextSize(squareSize * 0.3f);
    int savedColor = labelPaint.getColor();
    labelPaint.setColor(Color.WHITE);
    col = 0;
    while (col < 8) {
      // Letters a-h go along the bottom and digits 1-8 on the left, both from the loop counter;
      // rowCenterY(col) gives the y of rank col.
      String colLabel = "" + (char) (97 + col);
      String rowLabel = "" + (char) (49 + col);
      float x = columnCenterX(col);
      float y = rowCenterY(col);
      canvas.drawText(colLabel, x - 10 * density,
          boardBottom + 18 * density, labelPaint);
      canvas.drawText(rowLabel, boardLeft - 15 * density,
          y + 8 * density, labelPaint);
      col++;
    }
    labelPaint.setColor(savedColor);
    if (activity.getMoveCount() > 0) {
      activity.setLogText(activity.getMoveList());
    }
    if (activity.getHintState() != 0) {
      activity.showResult(activity.getHintState());
    }
    if (!activity.isEditMode()
        && activity.getMode() == activity.getModeAnalysis()) {
      linePaint.setColor(Color.BLUE);
      linePaint.setStyle(Paint.Style.FILL);
      // xFirst lies halfway from boardLeft to the centre, xLast halfway from the centre to
      // boardRight less one button width, with previous and next at the thirds. Example: left 10,
      // right 410, button 50 give 110, 160, 210, 260.
      xFirst = (boardLeft + boardCenterX) / 2;
      xLast = (boardRight + boardCenterX) / 2
          - activity.getSquareSize();
      xPrevious = (2 * xFirst + xLast) / 3;
      xNext = (xFirst + 2 * xLast) / 3;
      buttonTop = boardBottom + 15;
      // Back buttons are drawn only past ply 0, forward ones only before the last move.
      boolean canNavigateBack = activity.getViewPly() > 0;
      boolean canNavigateForward = activity.getViewPly() < activity.getMoveCount();
      if (canNavigateBack) {
        Bitmap bmap = activity.getScaledFirstButton();
        canvas.drawBitmap(bmap, xFirst, buttonTop, null);
        bmap = activity.getScaledPrevButton();
        canvas.drawBitmap(bmap, xPrevious, buttonTop, null);
      }
      if (canNavigateForward) {
        Bitmap bmap = activity.getScaledNextButton();
        canvas.drawBitmap(bmap, xNext, buttonTop, null);
        bmap = activity.getScaledLastButton();
        canvas.drawBitmap(bmap, xLast, buttonTop, null);
      }
    }
  }

  /**
   * Returns false to leave the event unhandled while the engine thinks or when a tap misses the
   * board, spare row and buttons.
   */
  public boolean onTouch(View v, MotionEvent event) {
    updateFlipped();
    if (activity.getMachineState() == activity.getStateThinking()) {
      return false;
    }
    // Read only while the engine is idle, as onDraw does.
    this.blackToMove = ChessEngine.INSTANCE.isBlackToMove();
    int action = event.getAction();
    float x = event.getX(0);
    float y = event.getY(0);
    // The step follows the current mode, but the board edges still come from the last draw.
    currentStep = activity.isEditMode() ? reducedStep : normalStep;
    float yb = boardBottom;
    // In edit mode the touch area reaches one reduced square below the board to take in the spare
    // row; otherwise y must stay above boardBottom, so spares cannot be picked.
    if (activity.isEditMode()) {
      yb += imageWidth * currentStep;
    }
    // Move and up events are consumed but ignored, so the pick and the drop are each a separate
    // down event.
    if (action != MotionEvent.ACTION_DOWN) {
      return true;
    }
    int ix = (int) x;
    int iy = (int) y;
    // Button hit boxes are one square size wide and tall from the positions stored by onDraw;
    // -1000 and 1000 go to navigateMoves for first and last.
    if (activity.getMode() == activity.getModeAnalysis()
        && iy >= buttonTop && iy <= buttonTop + activity.getSquareSize()) {
      if (ix >= xFirst && ix <= xFirst + activity.getSquareSize()) {
        activity.navigateMoves(-1000);
        return true;
      }
      if (ix >= xPrevious && ix <= xPrevious + activity.getSquareSize()) {
        activity.navigateMoves(-1);
        return true;
      }
      if (ix >= xNext && ix <= xNext + activity.getSquareSize()) {
        activity.navigateMoves(1);
        return true;
      }
      if (ix >= xLast && ix <= xLast + activity.getSquareSize()) {
        activity.navigateMoves(1000);
        return true;
      }
    }
    if (((x > boardLeft && x < boardRight) || y >= boardBottom) && y > boardTop && y < yb) {
      if (!dragging) {
        dragX = event.getX(0);
        dragY = event.getY(0);
        float slotWidth;
        int slot;
        int imageIndex;
        // The spare tap is snapped to its slot centre so slotAt finds that slot. Example:
        // boardCenterX 200, slotWidth 32: slotsLeft 40, x 110 gives slot 2, dragX 120, image index
        // 3.
        if (dragY > boardBottom) {
          slotWidth = pieceSize * 0.8f;
          float slotsLeft = boardCenterX - 5 * slotWidth;
          slot = (int) ((dragX - slotsLeft) / slotWidth);
          if (slot < 0 || slot >= 10) {
            return false;
          }
          dragX = slotsLeft + (slot + 0.5f) * slotWidth;
          dragY = boardBottom + boardTop + slotWidth / 2;
          if (dragY > boardBottom + boardTop + slotWidth) {
            return false;
          }
          imageIndex = slotAt(dragX);
          draggedPiece = SquareUtils.toPiece(imageIndex);
          // A spare pick has no from-square, so an earlier board pick is not taken for one.
          dragFromCol = dragFromRow = -1;
        } else {
          dragFromCol = columnAt(dragX);
          dragFromRow = rowAt(dragY);
          if (!isOnBoard(dragFromCol, dragFromRow)) {
            return false;
          }
          draggedPiece = activity.getSquarePieces()[ dragFromRow * 8 + dragFromCol];
          // Empty squares are refused; outside edit mode so are pieces not of the side to move,
          // where a code above 128 counts as black.
          if (draggedPiece == 0) {
            return false;
          }
          if (!activity.isEditMode()
              &&(draggedPiece > 128) != blackToMove) {
            return false;
          }
        }
        dragging = true;
      } else {
        touchX = event.getX(0);
        touchY = event.getY(0);
        dropCol = columnAt(touchX);
        dropRow = rowAt(touchY);
        // Tapping the picked square again outside edit mode keeps the pick and waits for another
        // tap.
        if (dropCol == dragFromCol && dropRow == dragFromRow
            && !activity.isEditMode()) {
          return true;
        }
        boolean switchPiece = false;
        // draggedPieceDrop is nonzero only for an edit-mode pick from the spare row.
        if (activity.isEditMode() && dragY > boardBottom) {
          switchPiece = true;
        }
        int draggedPieceDrop = switchPiece ? SquareUtils.toPiece(slotAt(dragX)) : 0;
        boolean fromOnBoard = isOnBoard(dragFromCol, dragFromRow);
        boolean toOnBoard = isOnBoard(dropCol, dropRow);
        // The drop goes through for a spare placed on the board, a board-to-board move, or a board
        // piece dropped where rowAt gives -1; otherwise the pick stays held.
        if ((draggedPieceDrop <= 0 || !toOnBoard)
            && (!fromOnBoard || !toOnBoard)
            && (!fromOnBoard || dropRow != -1)) {
          return true;
        }
        // Spare drops pass -1 as the from-square.
        activity.handleSquareTap(dragFromRow, dragFromCol, dropRow,
            dropCol, draggedPieceDrop);
        dragging = false;
      }
      invalidate();
      return true;
    }
    return false;
  }

  /**
   * Overwritten by the next onDraw or onTouch that runs while the engine is idle.
   */
  public void setBlackToMove(boolean blackToMove) {
    this.blackToMove = blackToMove;
  }

  public void setButtonTop(int buttonTop) {
    this.buttonTop = buttonTop;
  }

  public void setCol0(int col0) {
    this.col0 = col0;
  }

  public void setCol1(int col1) {
    this.col1 = col1;
  }

  public void setDragging(boolean dragging) {
    this.dragging = dragging;
  }

  public void setLevelShown(int levelShown) {
    this.levelShown = levelShown;
  }

  public void setMoveToShow(boolean moveToShow) {
    this.moveToShow = moveToShow;
  }

  public void setRow0(int row0) {
    this.row0 = row0;
  }

  public void setRow1(int row1) {
    this.row1 = row1;
  }

  public void setStartEditEmpty(boolean startEditEmpty) {
    this.startEditEmpty = startEditEmpty;
  }

  public void setXFirst(int xFirst) {
    this.xFirst = xFirst;
  }

  public void setXLast(int xLast) {
    this.xLast = xLast;
  }

  public void setXNext(int xNext) {
    this.xNext = xNext;
  }

  public void setXPrevious(int xPrevious) {
    this.xPrevious = xPrevious;
  }

}
