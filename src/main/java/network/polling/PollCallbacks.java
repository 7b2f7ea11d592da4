package network.polling;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.polling.PollStopReason;

/**
 * 轮询回调定义。
 *
 * <p>语义：</p>
 * <ul>
 * <li>{@link #onResult(Object, int)}：每次轮询拿到了有效响应。</li>
 * <li>{@link #shouldContinue(Object, int)}：业务裁决下一轮，不代表请求重试，而是轮询循环是否继续执行。</li>
 * <li>{@link #onError(NetworkError, int)}：请求错误；是否触发重试由 {@link #shouldRetry(NetworkError, int)} 决定。</li>
 * <li>{@link #shouldRetry(NetworkError, int)}：错误后是否继续轮询。</li>
 * </ul>
 *
 * <p>{@link PollCallbacks} 负责定义轮询过程中的各个状态回调：
 * error → retry～、success → next～ ，结束时通过 stop 通知调用者。<p>
 * @param <T> 成功对象类型
 */
public abstract class PollCallbacks<T> {

    /**
     * 轮询执行成功回调。
     *
     * @param result 成功对象
     * @param attempt 当前轮询次数，从 1 开始
     */
    public abstract void onResult(T result, int attempt);

    /**
     * 成功后决定是否继续本轮循环。
     *
     * @param result 轮询响应
     * @param attempt 当前轮询次数，从 1 开始
     * @return true 表示继续下一轮
     */
    public abstract boolean shouldContinue(T result, int attempt);

    /**
     * 轮询失败回调。
     *
     * @param error 网络错误对象
     * @param attempt 当前轮询次数，从 1 开始
     */
    public abstract void onError(NetworkError error, int attempt);

    /**
     * 错误后决定是否重试。
     *
     * <p>默认会重试，子类可覆盖并返回 false 以结束轮询。</p>
     * @param error 网络错误
     * @param attempt 当前轮询次数，从 1 开始
     * @return true 表示继续下一轮
     */
    public boolean shouldRetry(NetworkError error, int attempt) {
        return true;
    }

    /**
     * 停止信号。
     *
     * @param reason 结束轮询的最终类型
     */
    public void onStopped(PollStopReason reason) {
        // 默认空实现
    }
}
