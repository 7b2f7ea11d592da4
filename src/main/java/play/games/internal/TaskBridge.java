package play.games.internal;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Connects an ApiHolder's task to a completion source. fetchResult forwards the task's outcome and
 * reports failures to CrashReporter, while fail sets an exception directly. Because both paths use
 * trySet calls, only the first completion takes effect.
 */
final class TaskBridge {
  private final ApiHolder client;
  private final TaskCompletionSource completion;

  public TaskBridge(ApiHolder client, TaskCompletionSource completionSource) {
    this.client = client;
    completion = completionSource;
  }

  public final void fetchResult(GoogleApi api) {
    client.call(api)
        .addOnCompleteListener(DirectExecutor.get(), (task) -> {
          if (task.isSuccessful()) {
            completion.trySetResult(task.getResult());
          } else {
            Exception err = task.getException();
            CrashReporter.report(err);
            completion.trySetException(err);
          }

        });
  }

  public final void fail(Exception exception) {
    // Has no effect if fetchResult has already completed the source.
    completion.trySetException(exception);
  }
}
