package network.polling;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResponseCallback;
import com.caltanix.sdk.network.polling.PollStopReason;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 通用轮询工具，负责按固定间隔反复调用 {@link PollRunner}，直到调用方结束并返回停止原因。
 *
 * <p>一次完整{@code PollTask} 的生命循环：</p>
 * <p>创建（PollTask 对象初始化） → 启动（scheduleFirst 调度首次执行） → 执行（runAttempt 处理业务逻辑 → 请求->回调->业务判断）
 * → 继续（scheduleNext 循环逻辑）</p>
 *
 */
public final class Poller {

    /**
     * 单线程定时调度线程池。
     *
     * <p>所有轮询任务共用同一个 executor。</p>
     *
     * <p>由于 executor是 single 的，
     * 所以同一时刻最多只执行一个轮询任务</p>
     *
     */
    private static final ScheduledExecutorService executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "cg-sdk-network-request-poller");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * 启动一个轮询任务：
     *
     * <ul>
     * <li>{@link PollRunner}：单次执行体，负责发起一次请求</li>
     * <li>{@link PollCallbacks}：轮询状态变化的各个回调，并决定是否继续/重试</li>
     *</ul>
     *
     * @param runner 单次执行器
     * @param initialDelayMs 初次执行前的等待时间
     * @param intervalMs 后续每次执行之间的间隔
     * @param cb 轮询状态变化的各回调
     */
    public static <T> PollController startPolling(
            final PollRunner<T> runner,
            long initialDelayMs,
            long intervalMs,
            PollCallbacks<T> cb) {

        if (runner == null) throw new IllegalArgumentException("runner required");
        if (cb == null) throw new IllegalArgumentException("callbacks required");
        if (initialDelayMs < 0 || intervalMs < 0) throw new IllegalArgumentException("initialDelayMs and intervalMs must be >= 0");

        final PollTask<T> task = new PollTask<T>(runner, cb, intervalMs);
        PollController handle = new PollController(task);
        task.scheduleFirst(initialDelayMs);
        return handle;
    }

    /**
     * 实际轮询执行对象，负责：
     * 1. 执行单次请求
     * 2. 在成功/失败回调中决定是否继续
     * 3. 管理下一次调度
     * 4. 维护停止状态（只能触发一次结束回调）
     *
     * <p>所有状态在任意线程中可读写，使用 AtomicXXX 保证无锁安全。</p>
     */
    private static final class PollTask<T> implements PollController.PollOperations{
        private final PollRunner<T> runner;
        private final PollCallbacks<T> callbacks;
        private final AtomicLong intervalMs;

        // 用来断开下一轮轮询
        private final AtomicBoolean stopped = new AtomicBoolean(false);
        // 判断是否已经触发过stop回调，避免重复抛出stop
        private final AtomicBoolean finished = new AtomicBoolean(false);
        // 上一次调度的任务
        private final AtomicReference<ScheduledFuture<?>> pendingFuture = new AtomicReference<ScheduledFuture<?>>(null);


        /**
         * 创建轮询执行对象。
         *
         * @param runner 单次执行器，用于发起一次网络请求
         * @param callbacks 轮询回调集合，区分成功、失败和最终停止通知
         * @param intervalMs 单次执行后到下一次执行开始之间的间隔（毫秒）
         */
        PollTask(PollRunner<T> runner, PollCallbacks<T> callbacks, long intervalMs){
            this.runner = runner;
            this.callbacks = callbacks;
            this.intervalMs = new AtomicLong(intervalMs);
        }

        /**
         * 设置轮询间隔。
         * <p>
         * 设置后会影响后续新调度的任务间隔，但不会重启任务。
         *
         * @param ms 新的轮询间隔（毫秒）
         * @throws IllegalArgumentException ms 为负数时抛出
         */
        @Override
        public void setIntervalMs(long ms) {
            if (ms < 0) {
                throw new IllegalArgumentException("intervalMs must be >= 0");
            }
            this.intervalMs.set(ms);
        }

        /**
         * 停止轮询。
         * <p>
         * 会立即取消后续调度，并调用 {@link PollCallbacks#onStopped(PollStopReason)}，原因为 {@code user_requested}。
         */
        @Override
        public void stop() {
            // 只允许 stop 触发一次
            // compareAndSet 只有期望的值确实是 false 时，才原子性地修改为 true
            if (!stopped.compareAndSet(false, true)) {
                return;
            }
            // 取消调度
            cancelFuture();
            finish(PollStopReason.user_requested);
        }

        /**
         * 取消当前等待中的定时任务。
         * <p>如果已有任务已经开始执行，取消不会中断正在进行的回调；这里只防止后续继续调度。</p>
         */
        void cancelFuture() {
            ScheduledFuture<?> prev = pendingFuture.getAndSet(null);
            if (prev != null) {
                prev.cancel(false);
            }
        }

        /**
         * 执行一次实际停止收尾。
         * <p>使用 {@link #finished} 保证停止回调只触发一次。</p>
         *
         * @param reason 停止原因
         */
        void finish(PollStopReason reason) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            callbacks.onStopped(reason);
        }

        /**
         * 执行一次轮询请求。
         * <p>
         * 执行结果分为三类：
         * 1. 成功：回调 {@link PollCallbacks#onResult(Object, int)}，再由 {@link PollCallbacks#shouldContinue(Object, int)} 决策是否继续轮询。
         * 2. 失败：回调 {@link PollCallbacks#onError(NetworkError, int)}，再由 {@link PollCallbacks#shouldRetry(NetworkError, int)} 决策是否重试。
         * 3. 任何时刻若 {@link #stopped} 已置位，直接放弃收尾。只有主动 stop 或回调决策停止时，才会调用 stop 逻辑。
         *</p>
         * @param attempt 当前轮询次数
         */
        void runAttempt(final int attempt) {
            // 若已停止则中止本轮
            if (stopped.get()) {
                return;
            }
            // 执行由 runner 定义的一次业务请求
            runner.execute(new ResponseCallback<T>() {
                @Override public void onSuccess(T result) {
                    if (stopped.get()) {
                        return;
                    }
                    // 触发成功回调
                    callbacks.onResult(result, attempt);
                    // onResult 后再裁决，若业务方在回调里 stop 了，这里也不能继续排程
                    if (stopped.get()) {
                        return;
                    }
                    // 业务是否继续
                    boolean cont = callbacks.shouldContinue(result, attempt);
                    if (!cont) {
                        // 不继续轮询：正常停止，不是失败
                        stopped.set(true);
                        cancelFuture();
                        finish(PollStopReason.completed_after_success);
                        return;
                    }
                    // 进行下一轮
                    scheduleNext(attempt + 1);
                }

                @Override public void onError(NetworkError error) {
                    if (stopped.get()) {
                        return;
                    }
                    // 无论成功失败都应该触发当前结果回调
                    callbacks.onError(error, attempt);
                    if (stopped.get()) {
                        return;
                    }
                    // 是否重试
                    boolean retry = callbacks.shouldRetry(error, attempt);
                    if (!retry) {
                        stopped.set(true);
                        cancelFuture();
                        finish(PollStopReason.completed_after_failure);
                        return;
                    }
                    // 错误后仍按指定间隔在下一轮继续轮询
                    scheduleNext(attempt + 1);
                }
            });
        }

        /**
         * 下一轮
         * @param nextAttempt 要调度执行的轮询轮次
         */
        void scheduleNext(final int nextAttempt) {
            if (stopped.get()) {
                return;
            }
            // 调度在 intervalMs 后执行下一轮
            Runnable r = new Runnable() {
                @Override public void run() {
                    runAttempt(nextAttempt);
                }
            };
            // 调度任务。
            ScheduledFuture<?> next = executor.schedule(
                    r, intervalMs.get(), TimeUnit.MILLISECONDS);
            pendingFuture.set(next);
        }

        /**
         * 调度首次执行。
         * <p>首次延迟可以与后续间隔不同。</p>
         *
         * @param initialDelayMs 第一轮开始前的延迟（毫秒）
         */
        void scheduleFirst(long initialDelayMs){
            // 第一轮单独调度，保持入口参数独立于后续间隔
            Runnable r = new Runnable() {
                @Override public void run() {
                    runAttempt(1);
                }
            };
            // 向 executor 注册第一轮任务
            ScheduledFuture<?> first = executor.schedule(
                    r, initialDelayMs, TimeUnit.MILLISECONDS);
            pendingFuture.set(first);
        }
    }
}
