/*
 * An API call that carries an account name and a boolean. On invocation it wraps them in a new
 * StringBoolCall inside a TaskApiCall with a fixed method key and submits that to the GoogleApi.
 */
package play.games.internal;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

final class SetFlagCall implements ApiCallable {
  private final String name;
  private final boolean value;

  SetFlagCall(String account, boolean flag) {
    name = account;
    value = flag;
  }

  @Override
  public final Task call(GoogleApi api) {
    return api.j(TaskApiCall.builder()
        .run(new StringBoolCall(name, value))
        .setMethodKey(6699)
        .build());
  }
}
