/*
 * Supplies a main and a serial executor; executeOnSerial forwards tasks to the serial one.
 */
package executor;

import java.util.concurrent.Executor;

public interface TaskExecutors {

    Executor getMainExecutor();

    SerialExecutor getSerialExecutor();

    default void executeOnSerial(Runnable runnable) {
        getSerialExecutor().execute(runnable);
    }

}
