package leen.ammeraal.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.chess.ChessBoardView;
import app.chess.ChessEngine;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from the manifest's launcher intent and acts on it as a user does: frames,
 * taps on board squares, menu items, dialog buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChessTestBase {
  static final ChessEngine ENGINE = ChessEngine.INSTANCE;
  ActivityController<? extends Activity> controller;
  QueenyChess app;

  QueenyChess launch() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    controller = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    app = (QueenyChess) controller.get();
    frame();
    return app;
  }

  @After
  public void finishSearch() {
    if (app != null) {
      waitForMachine();
    }
  }

  /** Runs what is posted to the main thread and draws the window once, as a frame does. */
  void frame() {
    shadowOf(Looper.getMainLooper()).idle();
    View decor = app.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    shadowOf(Looper.getMainLooper()).idle();
  }

  ChessBoardView board() {
    return find(app.getWindow().getDecorView(), ChessBoardView.class);
  }

  static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A tap on the centre of a square ("e2"), as the board is drawn for the side viewed. */
  void tap(String square) {
    int col = square.charAt(0) - 'a';
    int row = square.charAt(1) - '1';
    if (app.getViewSide() == 1) {
      col = 7 - col;
      row = 7 - row;
    }
    float cell = cell();
    float left = (board().getWidth() - 8 * cell) / 2;
    tapAt(left + (col + 0.5f) * cell, 5 + (7 - row + 0.5f) * cell);
  }

  float cell() {
    float cell = board().getWidth() * 0.9f / 8;
    return app.isEditMode() ? cell * 0.9f : cell;
  }

  void tapAt(float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    board().dispatchTouchEvent(down);
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    board().dispatchTouchEvent(up);
    frame();
  }

  /** Two taps, from and to, in play: "e2e4". */
  void move(String move) {
    tap(move.substring(0, 2));
    tap(move.substring(2, 4));
  }

  /** Opens the options menu and picks an item; false when it is disabled or ignored. */
  boolean menu(int id) {
    Menu menu = shadowOf(app).getOptionsMenu();
    app.onPrepareOptionsMenu(menu);
    boolean done = menu.performIdentifierAction(id, 0);
    frame();
    return done;
  }

  /** Copies text to the clipboard and pastes it as a position (item 12). */
  void paste(String fen) {
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("fen", fen));
    menu(12);
  }

  AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  void click(int button) {
    dialog().getButton(button).performClick();
    frame();
  }

  String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  String moveText() {
    return app.getMoveTextView().getText().toString();
  }

  String log() {
    return app.getMoveList();
  }

  /** Lets the pool thread's search and the one-second poll run until the machine has moved. */
  void waitForMachine() {
    long end = System.currentTimeMillis() + 60000;
    while (app.getMachineState() == app.getStateThinking()) {
      assertTrue("the machine did not move", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    frame();
  }

  String pieces() {
    StringBuilder text = new StringBuilder();
    for (int row = 7; row >= 0; row--) {
      for (int col = 0; col < 8; col++) {
        int piece = ENGINE.getPieceOnSquare(8 * row + col);
        text.append(piece == 0 ? '.' : "PNBRQK".charAt(Integer.numberOfTrailingZeros(piece & 63)));
        if (piece > 128) {
          text.setCharAt(text.length() - 1, Character.toLowerCase(text.charAt(text.length() - 1)));
        }
      }
      text.append(row > 0 ? "/" : "");
    }
    return text.toString();
  }
}
