package network.polling;

import com.caltanix.sdk.network.client.ResponseCallback;

/**
 * 单次执行体。
 *
 * <p>{@link Poller} 只负责调度、重试与停止，不关心本次请求如何构建、如何发起。
 * 实现方只要在 {@link #execute(ResponseCallback)} 中发起一次请求，并把结果回调给 {@code cb}。</p>
 *
 */
public interface PollRunner<T> {

    /**
     * 执行一次轮询。
     *
     * <p>实现类应当在完成请求后一次性调用 {@code cb.onSuccess(...)} 或 {@code cb.onError(...)}。</p>
     *
     * @param cb 单次请求回调
     */
    void execute(ResponseCallback<T> cb);
}
