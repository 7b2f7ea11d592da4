/*
 * A remote call that, when run with a games service client and a task completion source, passes
 * its stored boolean to requestByFlag so the client can complete the source.
 */
package play.games.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import drive.callback.GamesServiceClient;

final class BooleanArgCall implements RemoteCall {

  private final boolean enableSnapshots;

  BooleanArgCall(boolean flag) {
    enableSnapshots = flag;
  }

  @Override
  public final void accept(Object params, Object object) throws RemoteException {
    // Both casts throw ClassCastException if the runner supplies other types.
    GamesServiceClient client = (GamesServiceClient) params;
    TaskCompletionSource completionSource = (TaskCompletionSource)object;
    client.requestByFlag(completionSource, enableSnapshots);
  }
}
