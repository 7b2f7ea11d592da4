/*
 * A remote call that stores an account name and a boolean, then passes both with the completion
 * source to requestByNameAndFlag on the games service client. SetFlagCall creates it for each
 * token request.
 */
package play.games.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import drive.callback.GamesServiceClient;

final class StringBoolCall implements RemoteCall {

  private final String name;
  private final boolean enableSnapshots;

  StringBoolCall(String accountName, boolean flag) {
    name = accountName;
    enableSnapshots = flag;
  }

  @Override
  public final void accept(Object api, Object completionSource) throws RemoteException {
    GamesServiceClient client = (GamesServiceClient) api;
    TaskCompletionSource source = (TaskCompletionSource) completionSource;
    client.requestByNameAndFlag(source, name, enableSnapshots);
  }
}
