/*
 * Token and status API. Token requests go through the ClientCaller as a SetFlagCall, while status
 * queries go straight to the StatusProvider. The two collaborators share no state here.
 */
package play.games.internal;

import com.google.android.gms.tasks.Task;

import games.StatusCode;
import games.TokenApi;

public final class ResultsClient implements TokenApi {
  private final StatusProvider client;
  private final ClientCaller dispatcher;
  
  public ResultsClient(StatusProvider client, ClientCaller caller) {
    this.client = client;
    dispatcher = caller;
  }

  @Override
  public final Task<String> requestToken(String account, boolean forceRefresh) {
    // The account and flag are stored in the call and applied only when the dispatcher executes
    // it.
    SetFlagCall callback = new SetFlagCall(account, forceRefresh);
    return dispatcher.execute(callback);
  }

  @Override
  public final Task<StatusCode> getStatus() {
    return client.getStatus();
  }

  @Override
  public final Task<StatusCode> refreshStatus() {
    return client.refreshStatus();
  }
}
