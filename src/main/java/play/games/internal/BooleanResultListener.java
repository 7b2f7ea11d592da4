/*
 * Converts a Boolean task outcome into a StatusCode on the held completion source.
 */
package play.games.internal;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import games.StatusCode;

final class BooleanResultListener implements OnCompleteListener {

  private final TaskCompletionSource source;

  BooleanResultListener(TaskCompletionSource snapshotsSource) {
    source = snapshotsSource;
  }

  @Override
  public final void onComplete(Task task) {
    // Failure or a false result maps to FAILURE. A successful task with a null result throws on
    // unboxing. trySetResult leaves an already completed source unchanged.
    if (task.isSuccessful() && (Boolean) task.getResult()) {
      source.trySetResult(StatusCode.SUCCESS);
    } else {
      source.trySetResult(StatusCode.FAILURE);
    }
  }
}
