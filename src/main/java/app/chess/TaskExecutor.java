/*
 * Holds one process-wide pool of four worker threads and a Handler on the main looper.
 * BackgroundTask runs work on the pool and posts results back through the handler; the nested
 * Companion only forwards getInstance.
 */
package app.chess;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
  /**
   * Up to four tasks run at once; further submissions wait in the pool's queue.
   */
  private static final int NUMBER_OF_THREADS = 4;
  public static final Companion Companion = new Companion();
  private static final TaskExecutor INSTANCE = new TaskExecutor();

  private final ExecutorService executor;
  private Handler mainHandler;

  private TaskExecutor() {
    executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public static TaskExecutor getInstance() {
    return INSTANCE;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  public static final class Companion {
    private Companion() {
    }

    public final TaskExecutor getInstance() {
      return TaskExecutor.getInstance();
    }
  }
}
