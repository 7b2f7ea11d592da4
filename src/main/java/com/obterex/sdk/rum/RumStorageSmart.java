/*
 * Keeps RUM events in a deque that is persisted to a private file after each change, and uploads
 * them one at a time, head first. A single-thread executor runs init, addQueue and sendQueueFirst
 * in submission order, so the deque loaded by init exists before any add or send runs. Retries
 * come back through a main-looper Handler, and each deque change synchronizes on the deque.
 * isSending keeps one request in flight: success removes the head and sends the next, failure
 * schedules a retry, and release stops both paths.
 */
package com.obterex.sdk.rum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DateReqestNetworkUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ObjectStorageUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本地上传数据的队列
 *
 */
public class RumStorageSmart {

    private static final String TAG = RumStorageSmart.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core", TAG);

    /**
     * Message code for delayed retries handled by sHander.
     */
    private static final int SEND_RETRY = 101;

    /**
     * 5 * 60 * 1000 = 300000 ms, the wait used once more than MAX_RETRY consecutive failures have
     * happened.
     */
    private static final long RETRY_INTERVAL = 5 * 60 * 1000L;

    private static final int MAX_RETRY = 5;

    /**
     * Static, so the consecutive failure count is shared by all instances; it is reset only on a
     * successful upload.
     */
    private static AtomicInteger retry_times = new AtomicInteger(0);

    private static final String QUEUE_FILENAME = "RumStorageQueue";

    private String appTag;

    private String appKey;

    private String endpoint;
    /**
     * True while a request for the head element is in flight; created on the executor in init.
     */
    private AtomicBoolean isSending;
    private volatile Deque<String> storageQueue;
    private Context mContext;
    private Handler sHander;

    private ExecutorService mPool;

    /**
     * Stores the upload parameters, starts the executor and submits the queue load as its first
     * task, ahead of any add or send.
     */
    public RumStorageSmart(Context context, String appTag, String appKey, String endpoint) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.endpoint = endpoint;
        mContext = context;
        mPool = Executors.newSingleThreadExecutor();
        init();

        // Retry messages run sendRetryImpl on the main thread, outside the executor.
        sHander = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEND_RETRY) {
                    sendRetryImpl();
                }
            }
        };
    }

    public void init() {
        if (null != mPool && !mPool.isShutdown()) {
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    isSending = new AtomicBoolean();
                    readQueueOrCreate();
                }
            });
        }
    }

    public void addQueue(String element) {

        if (!mPool.isShutdown()) {
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    if (null != storageQueue) {
                        synchronized (storageQueue) {
                            storageQueue.add(element);
                            // The whole deque is rewritten to the file after each add, so
                            // readQueueOrCreate can restore queued events on the next start.
                            ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                        }
                    }
                }
            });
        }
    }

    public void sendQueueFirst() {
        if (!mPool.isShutdown()) {
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    sendFirstImpl();
                }
            });
        }
    }

    /**
     * Deletes only the file; the in-memory deque is untouched.
     */
    public boolean deleteQueue() {
        if (null != mContext) {
            return mContext.deleteFile(QUEUE_FILENAME);
        }
        return false;
    }

    private void sendFirstImpl() {
        if (null != storageQueue) {
            synchronized (storageQueue) {
                // getAndSet checks and claims the flag in one step, so a second caller sees true
                // and returns without sending.
                if (!storageQueue.isEmpty() && !isSending.getAndSet(true)) {
                    // peek leaves the head in place; it is removed only after a successful upload,
                    // in sendNextImpl.
                    String element = storageQueue.peek();
                    // num counts lines after collapsing double newlines. Example: "a\n\nb\nc"
                    // becomes "a\nb\nc", which splits into 3 lines.
                    String[] strArr = TextUtils.split(element.replaceAll("\n\n", "\n"), "\n");
                    sendRequest(strArr.length, element);
                }
            }
        }
    }

    private void sendNextImpl() {
        if (null != storageQueue) {
            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    // Drops the element just uploaded, persists the deque and clears isSending so
                    // sendFirstImpl can claim the next head; the chain stops when the deque is
                    // empty.
                    storageQueue.removeFirst();
                    ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                    isSending.set(false);
                    sendFirstImpl();
                }
            }
        }
    }

    private void sendRetryImpl() {
        // Clears the in-flight flag left set by the failed request so the same head can be sent
        // again.
        if (null != isSending) {
            isSending.set(false);
            sendFirstImpl();
        } else {
            sendFirstImpl();
        }
    }

    private synchronized void readQueueOrCreate() {
        try {
            // A missing or unreadable file leaves storageQueue null, and an empty deque is created
            // below instead.
            storageQueue = (Deque<String>) ObjectStorageUtils.readState(mContext, QUEUE_FILENAME);
        } catch (Exception e) {
            storageQueue = null;
            e.printStackTrace();
        }

        if (null == storageQueue) {
            storageQueue = new LinkedBlockingDeque<>();
        }
    }

    private void sendRequest(int num, final String message) {
        // The millisecond timestamp is both signed and sent in the query string.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String signature = ContextUtils.makeSignature(appTag, timestamp, appKey);
        if (null == endpoint) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("RUM events flushed, endpoint==null").build());
            return;
        }
        // The query string carries tag, timestamp, line count and signature, e.g.
        // endpoint?tag=T&timestamp=1700&num=3&signature=S.
        StringBuilder sb = new StringBuilder(endpoint);
        sb.append("?tag=").append(appTag)
                .append("&timestamp=").append(timestamp)
                .append("&num=").append(num)
                .append("&signature=").append(signature);

        ObterexStringRequest request = new ObterexStringRequest(sb.toString(), message.replaceAll("\n\n", "\n"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                                .logs("RUM element flushed, request success element: " + message).build());

                        // Success resets the shared failure count, so the next failure starts with
                        // short retries again.
                        if (retry_times.get() != 0) {
                            retry_times.set(0);
                        }

                        sendNextImpl();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.fillInStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs("RUM element flushed, request error: " + error.toString()).build());

                int num = retry_times.incrementAndGet();
                // Failures 1 through 5 retry after 100 ms; from the sixth on, each retry waits
                // 300000 ms, since the count is not reset until a success.
                if (num <= MAX_RETRY) {
                    // Request failure will be retried for 5 times.
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                            .logs("poor net retry, this " + num + " times!").build());

                    if (sHander != null) {
                        sHander.sendEmptyMessageDelayed(SEND_RETRY, 100);
                    }
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                            .logs("overside max retry times, retry at 5 min").build());
                    if (sHander != null) {
                        sHander.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                    }
                }
            }
        });

        // When offline, no request is queued and isSending is cleared, leaving the head in the
        // deque for the next sendQueueFirst.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            isSending.set(false);
        }
    }

    /**
     * After shutdown, addQueue and sendQueueFirst skip their submissions, while tasks already
     * submitted still run; pending retry messages are removed.
     */
    public void release() {
        if (null != mPool) {
            mPool.shutdown();
        }

        if (null != sHander && sHander.hasMessages(SEND_RETRY)) {
            sHander.removeMessages(SEND_RETRY);
        }
    }
}
