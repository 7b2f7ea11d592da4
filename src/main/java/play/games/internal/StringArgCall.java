/*
 * A remote call that, when run, passes its stored account name to the client's requestByName along
 * with the completion source the client is to complete.
 */
package play.games.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import drive.callback.GamesServiceClient;

final class StringArgCall implements RemoteCall {
  private final String name;

  StringArgCall(String accountName) {
    name = accountName;
  }

  @Override
  public final void accept(Object api, Object completionSource)
      throws RemoteException {
    // Both casts throw ClassCastException if the runner supplies other types.
    GamesServiceClient client = (GamesServiceClient) api;
    TaskCompletionSource source = (TaskCompletionSource) completionSource;
    client.requestByName(source, name);
  }
}
