/*
 * Executor that can also be asked whether it is idle.
 */
package executor;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {
    boolean isIdle();
}
