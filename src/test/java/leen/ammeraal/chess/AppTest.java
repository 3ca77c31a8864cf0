/*
 * Starts the app through the shared base class and checks what a user meets first. That covers the
 * opening board, the level toast and the menu items, the help dialog's text and link, and the back
 * key's confirmation dialog. It also checks that turning the screen to landscape keeps the
 * position, the move list and the ongoing play.
 */
package leen.ammeraal.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, help, the back key and rotation. */
public class AppTest extends ChessTestBase {
  @Test
  public void startShowsBoardLevelAndMenu() throws Exception {
    launch();
    // Ranks run from 8 down to 1, with uppercase for white, lowercase for black and one dot per
    // empty square, as the base's board dump writes them.
    assertEquals("rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR", pieces());
    assertEquals("Level: 3s per move", toast());
    Menu menu = shadowOf(app).getOptionsMenu();
    // This checks only that each id can be found. Titles, order and whether an item is enabled are
    // not checked.
    for (int id : new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 50, 51, 60, 61}) {
      assertNotNull("item " + id, menu.findItem(id));
    }
  }

  @Test
  public void helpShowsLinkAndVersion() throws Exception {
    launch();
    assertTrue(menu(61));
    TextView text = find(dialog().findViewById(android.R.id.custom), TextView.class);
    assertTrue(text.getText().toString().contains("Version 2.32"));
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.getText().length(), URLSpan.class);
    // Only the first URL span is checked; if the help text had no link, the index would fail
    // before the assertion.
    assertEquals("http://home.example/seniorchess.html", links[0].getURL());
  }

  @Test
  public void backKeyAsksBeforeLeaving() throws Exception {
    launch();
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    frame();
    click(DialogInterface.BUTTON_NEGATIVE);
    // Declining the dialog must start no activity at all.
    assertNull(shadowOf(app).getNextStartedActivity());
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    frame();
    click(DialogInterface.BUTTON_POSITIVE);
    Intent home = shadowOf(app).getNextStartedActivity();
    // Confirming starts a home-screen intent, while the next assertion shows the activity itself
    // is not finishing.
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertFalse(app.isFinishing());
  }

  @Test
  public void rotationRebuildsTheLayoutWithTheSameGame() throws Exception {
    launch();
    move("e2e4");
    waitForMachine();
    String position = pieces();
    String moves = log();
    RuntimeEnvironment.setQualifiers("+land");
    Configuration landscape = new Configuration(app.getResources().getConfiguration());
    controller.configurationChange(landscape);
    frame();
    // Climbs exactly three parents from the board view to reach the root layout, so this line
    // depends on how deeply the layout nests the board.
    LinearLayout root = (LinearLayout) board().getParent().getParent().getParent();
    assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
    assertEquals(position, pieces());
    assertEquals(moves, log());
    move("d2d4");
    // After e2e4, the reply and d2d4, four half-moves are expected. While the machine is still
    // answering d2d4 the count is 3, so one is added for the thinking state.
    assertEquals(4, app.getMoveCount() + (app.getMachineState() == app.getStateThinking() ? 1 : 0));
  }
}
