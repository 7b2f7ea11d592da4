/*
 * Buffers RUM event batches in a deque that is saved to app storage after every change, and
 * uploads them one at a time, oldest first. Public calls hand their work to a single-thread
 * executor, so loading the saved queue, adding a batch and starting a send run in the order they
 * were submitted. The retry handler runs on the main looper, outside that executor, which is why
 * every queue access locks the deque. The isSending flag keeps at most one batch in flight. It is
 * set when the head batch is sent and cleared when that batch succeeds and is removed, or when a
 * retry comes due; the new head is then sent.
 */
package com.caltanix.sdk.rum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RumStorageSmart {
    private static final String TAG = "RumStorageSmart";
    private static final String QUEUE_FILENAME = "RumStorageQueue";
    private static CGLogUtil mLogUtil = new CGLogUtil("core", TAG);
    private String appTag;
    private String appKey;
    private String endpoint;
    /**
     * The head element is the batch being sent. It stays in the deque until the server answers
     * with success.
     */
    private Deque<String> storageQueue;
    private ExecutorService mPool;
    private AtomicBoolean isSending;
    private Context mContext;
    private static final int MAX_RETRY = 5;
    /**
     * 1000 * 5 * 60 ms is 300000 ms, which is five minutes.
     */
    private static final long RETRY_INTERVAL = 1000 * 5 * 60L;
    private static final int SEND_RETRY = 101;
    private static AtomicInteger retry_times = new AtomicInteger(0);
    /**
     * Carries only SEND_RETRY messages, so that retries run on the main thread after a delay.
     */
    private Handler sHander;

    public RumStorageSmart(Context context, String appTag, String appKey, String endpoint) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.endpoint = endpoint;
        this.mContext = context;
        mPool = Executors.newSingleThreadExecutor();
        init();
        sHander = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEND_RETRY) {
                    sendRetryImpl();
                }
            }
        };
    }

    /**
     * Runs on the executor, so add and send tasks submitted later see the loaded queue. Calling
     * init again replaces both the flag and the queue with a fresh read from storage.
     */
    public void init() {
        enterPool(new Runnable() {
            @Override
            public void run() {
                isSending = new AtomicBoolean();
                readQueueOrCreate();
            }
        });
    }

    /**
     * Rewrites the whole saved queue after each append. The element is silently dropped if the
     * queue failed to load, and nothing is sent until sendQueueFirst is called.
     */
    public void addQueue(final String element) {
        enterPool(new Runnable() {
            @Override
            public void run() {
                if (storageQueue != null) {
                    synchronized (storageQueue) {
                        storageQueue.add(element);
                        ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                    }
                }
            }
        });
    }

    public void sendQueueFirst() {
        enterPool(new Runnable() {
            @Override
            public void run() {
                sendFirstImpl();
            }
        });
    }

    /**
     * Once the pool is shut down, tasks are dropped without notice. An OutOfMemoryError thrown
     * while submitting is swallowed.
     */
    private void enterPool(Runnable runnable) {
        try {
            if (mPool != null && !mPool.isShutdown()) {
                mPool.submit(runnable);
            }
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * Deletes only the saved file. The in-memory deque is untouched and is written back to the
     * file on the next add or removal.
     */
    public boolean deleteQueue() {
        if (mContext != null) {
            return mContext.deleteFile(QUEUE_FILENAME);
        }
        return false;
    }

    /**
     * Peeks rather than removes, so a failed send leaves the batch in place for a retry.
     */
    private void sendFirstImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    // getAndSet lets only the first caller through while a batch is already in
                    // flight.
                    if (!isSending.getAndSet(true)) {
                        String packets = storageQueue.peek();
                        // Blank lines are collapsed before counting, so "a\n\nb\nc" becomes
                        // "a\nb\nc" and gives count 3. The same collapsed text is sent as the
                        // body.
                        int count = TextUtils.split(packets.replaceAll("\n\n", "\n"), "\n").length;
                        sendRequest(count, packets);
                    }
                }
            }
        }
    }

    /**
     * Called after a successful upload. It removes and persists the head before clearing the flag,
     * then sends the next head through the same reentrant lock, so the chain continues until the
     * deque is empty.
     */
    private void sendNextImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    storageQueue.removeFirst();
                    ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                    isSending.set(false);
                    sendFirstImpl();
                }
            }
        }
    }

    /**
     * Clears the flag unconditionally, so the unchanged head batch is sent again. The null check
     * covers a retry that arrives before init's task has run.
     */
    private void sendRetryImpl() {
        if (isSending != null) {
            isSending.set(false);
        }
        sendFirstImpl();
    }

    /**
     * A missing or unreadable file, or a read that returns null, leaves a new empty
     * LinkedBlockingDeque.
     */
    private synchronized void readQueueOrCreate() {
        try {
            storageQueue = (Deque<String>) ObjectStorageUtils.readState(mContext, QUEUE_FILENAME);
        } catch (Exception e) {
            storageQueue = null;
            e.printStackTrace();
        }

        if (storageQueue == null) {
            storageQueue = new LinkedBlockingDeque<>();
        }
    }

    private void sendRequest(int count, final String packets) {
        final String time = String.valueOf(System.currentTimeMillis());
        // The same time value goes into the signature and into the timestamp parameter, so both
        // must come from this one call.
        String signature = ContextUtils.makeSignature(appTag, time, appKey);

        if (endpoint == null) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM events flushed, endpoint==null").build());
            return;
        }
        // For example: endpoint?tag=T&timestamp=1700000000000&num=3&signature=S.
        StringBuilder url = new StringBuilder(endpoint).append("?tag=")
                .append(appTag)
                .append("&timestamp=").append(time)
                .append("&num=").append(count)
                .append("&signature=").append(signature);
        CGStringRequest request = new CGStringRequest(url.toString(),
                packets.replaceAll("\n\n", "\n"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The counter is reset only here, so the quick retries count consecutive
                        // failures across every batch.
                        if (retry_times.get() != 0) retry_times.set(0);
                        sendNextImpl();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //send poor net log

                        error.fillInStackTrace();
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM element flushed, request error: " + error.toString()).build());
                        //疑似网络问题，加入retry逻辑
                        int retry = retry_times.incrementAndGet();
                        // Up to MAX_RETRY (5) consecutive failures are retried after 0.1s. After
                        // that, one retry is scheduled on the main looper after RETRY_INTERVAL.
                        // The counter is static and shared by all instances, and any success
                        // resets it.
                        if (retry <= MAX_RETRY) {
                            //wait 0.1s sendRetry again
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("poor net retry, this " + retry + " times!").build());
                            // The scheduled retry clears the flag, which lets sendFirstImpl resend
                            // the same head batch.
                            if (sHander != null)
                                sHander.sendEmptyMessageDelayed(SEND_RETRY, 100);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("overside max retry times, retry at 5 min").build());
                            //wait 5min sendretry
                            if (sHander != null)
                                sHander.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                        }
                    }
                }
        );
        // When offline, the flag is cleared and no retry is scheduled. The head stays queued until
        // sendQueueFirst is called again.
        if (SystemUtil.isNetworkConnected())
            DateReqestNetworkUtils.add(request);
        else
            isSending.set(false);
    }

    /**
     * shutdown still runs tasks that were already submitted but refuses new ones. Pending retries
     * are removed, but a request already in flight can still deliver its callback.
     */
    public void release() {
        if (mPool != null)
            mPool.shutdown();
        if (sHander != null && sHander.hasMessages(SEND_RETRY)) {
            sHander.removeMessages(SEND_RETRY);
        }
    }
}
