/*
 * A stateless remote call shared through INSTANCE. It reads the client's service and completes the
 * source with the service's fetch result.
 */
package play.games.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import drive.callback.GamesServiceClient;
import drive.callback.GamesServiceImpl;
import games.TaskUtils;

final class FetchServiceCall implements RemoteCall {
  /**
   * A single instance is enough because accept keeps no state between calls.
   */
  static final FetchServiceCall INSTANCE = new FetchServiceCall();

  private FetchServiceCall() {
  }

  @Override
  public final void accept(Object api, Object completionSource) throws RemoteException {
    TaskCompletionSource source = (TaskCompletionSource) completionSource;
    GamesServiceClient client = (GamesServiceClient) api;
    try {
      GamesServiceImpl service = (GamesServiceImpl) client.getService();
      source.trySetResult(service.fetch());
    } catch (SecurityException e) {
      TaskUtils.setException(source, e);
    }
  }
}
