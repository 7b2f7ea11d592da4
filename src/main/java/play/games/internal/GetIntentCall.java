/*
 * A stateless API call that wraps FetchServiceCall in a TaskApiCall and submits it to the
 * GoogleApi it receives.
 */
package play.games.internal;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

final class GetIntentCall implements ApiCallable {
  static final GetIntentCall INSTANCE = new GetIntentCall();

  private GetIntentCall() {

  }

  @Override
  public final Task call(GoogleApi api) {
    // Each invocation builds a new TaskApiCall but reuses the shared FetchServiceCall, under a
    // fixed method key passed as is.
    return api.h(TaskApiCall.builder()
        .run(FetchServiceCall.INSTANCE)
        .setMethodKey(6692)
        .build());
  }
}
