package app.chess;

public abstract class BackgroundTask<INPUT, PROGRESS> {
  protected void onPreExecute() {
    // Optional hook for subclasses to perform UI work before background processing.
  }

  protected abstract String doInBackground();

  protected void onResult(String output) {
    // Default no-op: subclasses can override to consume the string result.
  }

  protected abstract void onError(Exception e);

  public final void cancel() {
  }

  /**
   * Runs onPreExecute on the calling thread, then queues doInBackground on the shared pool; the
   * result or error comes back through the main-thread handler. params is ignored.
   */
  public final BackgroundTask<INPUT, PROGRESS> execute(INPUT params) {
    onPreExecute();

    TaskExecutor.Companion.getInstance().getExecutor().execute(() -> {
      try {
        String output = this.doInBackground();
        TaskExecutor.Companion.getInstance().getMainHandler().post(() -> this.deliverResult(output));
      } catch (Exception e) {
        e.printStackTrace();
        TaskExecutor.Companion.getInstance().getMainHandler().post(() -> this.deliverError(e));
      }
    });

    return this;
  }

  private final void deliverResult(String output) {
    this.onResult(output);
  }

  private final void deliverError(Exception e) {
    this.onError(e);
  }

}
