package network.polling;

/**
 * 对外暴露的轮询控制句柄。
 *
 * <p><code>PollController</code> 是用户侧真正持有的对象。</p>
 *
 * <p>它由 {@link PollOperations} 驱动，真正的动作由 {@link PollOperations} 执行。</p>
 */
public final class PollController {

    // PollOperations 承接实际的轮询实现，
    // 使用方只面向这层 API。
    private final PollOperations operations;

    PollController(PollOperations operations) {
        if (operations == null) throw new IllegalArgumentException("operations required");

        this.operations = operations;
    }

    /**
     * 设置轮询间隔（毫秒）。
     */
    public void setIntervalMs(long intervalMs) {
        if (intervalMs < 0) throw new IllegalArgumentException("intervalMs must be >= 0");

        operations.setIntervalMs(intervalMs);
    }

    /**
     * 停止轮询并通知 {@link PollCallbacks#onStopped}。
     */
    public void stop() {
        operations.stop();
    }

    /**
     * 轮询执行实现接口。
     *
     * <p>{@link Poller#startPolling(PollRunner, long, long, PollCallbacks)} 会创建这个接口的内部实现，
     * {@link PollController} 只是对它的一层API包装。
     *
     * <p>公开给使用者的 API 只保留 {@link PollController}，
     * 而把循环调度、重试、停止控制、停止原因等轮询的核心逻辑
     * 放在 {@link Poller} 的内部类 {@code PollTask} 中。
     * </p>
     */
    public interface PollOperations {

        void setIntervalMs(long intervalMs);

        void stop();
    }
}
