/*
 * Wraps a non-null holder and passes each result given to deliver straight to it.
 */
package drive.callback;

import com.google.android.gms.common.api.internal.e_2;
import com.google.android.gms.common.internal.Preconditions;

class ResultForwarder extends NoOpDriveCallback {

    private final e_2 callback;

    ResultForwarder(e_2 holder) {
        // A null holder fails here with the given message, so deliver needs no null check.
        this.callback = Preconditions.checkNotNull(holder, "Holder must not be null");
    }

    /** Passes the result on to the wrapped holder. */
    final void deliver(Object result) {
        this.callback.a(result);
    }
}
