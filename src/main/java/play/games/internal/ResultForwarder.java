/*
 * Completion listener that copies a task's outcome onto the held completion source. Failures are
 * passed to CrashReporter before being forwarded.
 */
package play.games.internal;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class ResultForwarder implements OnCompleteListener {

  private final TaskCompletionSource source;

  ResultForwarder(TaskCompletionSource completionSource) {
    source = completionSource;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful()) {
      source.trySetResult(task.getResult());
    } else {
      Exception error = task.getException();
      // The exception is reported before the source fails. trySet calls leave a source that is
      // already complete unchanged.
      CrashReporter.report(error);
      source.trySetException(error);
    }
  }
}
