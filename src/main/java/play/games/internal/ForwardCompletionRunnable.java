/*
 * When run, takes a task from the provider and attaches a ResultForwarder, so the held completion
 * source ends with that task's result or exception.
 */
package play.games.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class ForwardCompletionRunnable implements Runnable {

  private final TaskProvider taskProvider;
  private final TaskCompletionSource completion;

  ForwardCompletionRunnable(TaskProvider taskProvider, TaskCompletionSource completionSource) {
    this.taskProvider = taskProvider;
    completion = completionSource;
  }

  /**
   * The provider is asked for its task only when run executes, not at construction.
   */
  @Override
  public final void run() {
    ((Task) taskProvider.get()).addOnCompleteListener(new ResultForwarder(completion));
  }
}
