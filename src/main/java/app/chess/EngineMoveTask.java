/*
 * Runs one engine move off the main thread: onPreExecute syncs history into the engine, clears the
 * ignored flag and shows the progress bar. machineMove then runs on a pool thread, and onResult
 * calls finishMachineMove on the main thread.
 */
package app.chess;

import android.view.View;
import android.widget.ProgressBar;

import leen.ammeraal.chess.QueenyChess;

public final class EngineMoveTask extends BackgroundTask<String, Integer> {
  private QueenyChess chess;

  public EngineMoveTask(QueenyChess chess) {
    super();
    this.chess = chess;
  }

  protected String doInBackground() {
    ChessEngine.INSTANCE.machineMove();

    return "";
  }

  /**
   * Exceptions end here; BackgroundTask has already printed the stack trace.
   */
  protected void onError(Exception e) {
  }

  protected void onResult(String result) {
    super.onResult(result);
    try {
      Thread.sleep(300L);
    } catch (InterruptedException e) {
      // Ignore
    }
    chess.finishMachineMove();
  }


  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    chess.syncHistoryToEngine();
    chess.setIgnoredFlag(false);
    ProgressBar progressBar = chess.getProgressBar();
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }
}
