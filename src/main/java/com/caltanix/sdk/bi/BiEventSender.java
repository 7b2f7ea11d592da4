/*
 * Keeps a persistent queue of BI event strings and uploads them one HTTP request at a time.
 * enqueueEvent adds a bean on the submit thread and writes the whole deque to the file stream
 * BiStorageQueue. flush hops through the submit thread to the send thread, where sendHead reads
 * the head without removing it and sendBean turns the head's tag prefix into a signed URL and a
 * request body. A success or a 403 removes the head, saves the queue and sends the next element.
 * Any other error leaves the head in place and posts a main-looper message that resumes sending 30
 * seconds later, while the AtomicBoolean sending keeps a single request in flight.
 */
package com.caltanix.sdk.bi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiSendQueueBean;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.io.File;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BiEventSender {

    private static final String logTag = BiEventSender.class.getSimpleName() + " [BI_FUN_TAG]";
    /**
     * Gives the anonymous handler and the listeners the same tag as the rest of the class.
     */
    static String getLogTag(){
        return logTag;
    }

    /**
     * Single-threaded in practice: the work queue is unbounded, so ThreadPoolExecutor never starts
     * threads beyond its one core thread, and tasks run one at a time in submission order.
     * initQueue, enqueueEvent and flush depend on that order.
     */
    private ExecutorService submitExecutor;
    /**
     * Runs sendHead, dropSentHead and resumeSending on one thread, so these queue steps never
     * overlap with each other.
     */
    private ExecutorService sendExecutor;
    /**
     * Read again on each sendBean call, so setConfig takes effect from the next request. A null
     * value makes each attempt stop without sending.
     */
    private BiInfo config;
    private Context context;
    /**
     * Pending beans in send order. The head stays here while its request is out and is removed by
     * dropSentHead. It is null until the initQueue task has run, and the deque object is the lock
     * shared by enqueueEvent and the send path. The file copy is rewritten after each add and each
     * dropSentHead removal.
     */
    private Deque<CGBiSendQueueBean> sendQueue;

    /**
     * True while a request for the head is out. It is created in the initQueue task, so it is null
     * until that task runs; resumeSending checks for that.
     */
    private AtomicBoolean sending;
    /**
     * Receives what 101, posted with a 30000 ms delay after a failed request, and hands the resend
     * back to the send thread.
     */
    private Handler retryHandler;

    /**
     * Silently drops the task when the executor is null or shut down, and catches only an
     * OutOfMemoryError thrown while submitting.
     */
    private void runOnSendExecutor(final Runnable runnable){
        try {
            if(sendExecutor != null && !sendExecutor.isShutdown()){
                sendExecutor.submit(runnable);
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * Same guard as runOnSendExecutor, applied to the submit pool.
     */
    private void runOnSubmitExecutor(final Runnable runnable){
        try {
            if(submitExecutor != null && !submitExecutor.isShutdown()){
                submitExecutor.submit(runnable);
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    public BiEventSender(Context context, BiInfo biInfo){
        config = biInfo;
        this.context = context;

        // Only sizes max; as noted at submitExecutor, the pool still runs a single thread.
        final int core = Runtime.getRuntime().availableProcessors();
        /*执行任务的线程池，当任务队列满后最多可以有几个线程数量*/
        final int max = core + 1;
        // Keep-alive applies only to threads beyond the core size.
        final long keepAliveTime = 0;
        final TimeUnit timeUnit = TimeUnit.MILLISECONDS; // 此时为毫秒

        submitExecutor = new ThreadPoolExecutor(
                1,
                max,
                keepAliveTime,
                timeUnit,
                new LinkedBlockingQueue<Runnable>(),
                new CGThreadFactory(logTag,"submitPool"),
                new ThreadPoolExecutor.AbortPolicy()
        );
        // Core and max are both one, so the whole send path runs on one thread. The unbounded
        // queue makes submissions wait rather than be rejected while the pool is running.
        sendExecutor = new ThreadPoolExecutor(
                1,
                1,
                keepAliveTime,
                timeUnit,
                new LinkedBlockingQueue<Runnable>(),
                new CGThreadFactory(logTag, "sendPool"),
                new ThreadPoolExecutor.AbortPolicy() // 用于被拒绝任务的处理程序;抛出RejectedExecutionException;无法自动重试任务到线程池
        );

        // Submitted as the first submit-pool task, so the deque is loaded and the flag created
        // before any enqueueEvent or flush task from this instance runs.
        initQueue();
        // Bound to the main looper, so the delayed retry is delivered on the main thread, which
        // only schedules the real work on the send thread.
        retryHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 101 is the code onErrorResponse posts for a delayed resend; other codes are
                // ignored.
                if (msg.what == 101) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBi.LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Handler SEND_RETRY start runnable.")
                            .build());
                    scheduleResend();
                }
            }
        };
    }

    /**
     * Rewrites a bean for offline mode. It strips a known tag prefix and parses the rest as JSON.
     * Only when the bean's uid is empty and a created_ts record is stored does it set user_id from
     * that record's fpid and properties.install_ts to the smaller of the record's created_ts and
     * the first launch time. The bean is changed in place and the same object is returned. Any
     * exception, such as a missing properties object, leaves element untouched because element is
     * assigned only at the end.
     */
    private CGBiSendQueueBean prepareOfflineBean(CGBiSendQueueBean element) {
        if (element == null){
            return element;
        }
        try {
            String msg = element.element;
            // Default when no prefix matches, so a bare JSON element comes back with Core in
            // front. Prefixes known only to sendBean, such as Backend or cmp_user_commit, leave
            // text that fails the JSON parse, so those beans are returned unchanged through the
            // catch.
            String tagReplace = EventTag.Core.name();
            // The first matching prefix wins, so the order of these checks matters when one name
            // begins with another.
            if (msg.startsWith(EventTag.Core.name())) {
                msg = msg.replaceFirst(EventTag.Core.name(), "");
                tagReplace = EventTag.Core.name();
            } else if (msg.startsWith(EventTag.Custom.name())) {
                msg = msg.replaceFirst(EventTag.Custom.name(), "");
                tagReplace = EventTag.Custom.name();
            }else if(msg.startsWith(BiSingleEventName.ad_revdata.name())){
                msg = msg.replaceFirst(BiSingleEventName.ad_revdata.name(),"");
                tagReplace = BiSingleEventName.ad_revdata.name();
            }else if(msg.startsWith(BiSingleEventName.sdk_collection.name())){
                msg = msg.replaceFirst(BiSingleEventName.sdk_collection.name(),"");
                tagReplace = BiSingleEventName.sdk_collection.name();
            }else if(msg.startsWith(BiSingleEventName.self_attribution_event.name())){
                msg = msg.replaceFirst(BiSingleEventName.self_attribution_event.name(),"");
                tagReplace = BiSingleEventName.self_attribution_event.name();
            }else if(msg.startsWith(BiSingleEventName.delivered.name())){
                msg = msg.replaceFirst(BiSingleEventName.delivered.name(),"");
                tagReplace = BiSingleEventName.delivered.name();
            }else if(msg.startsWith(BiSingleEventName.open.name())){
                msg = msg.replaceFirst(BiSingleEventName.open.name(),"");
                tagReplace = BiSingleEventName.open.name();
            }else if(msg.startsWith(BiSingleEventName.redeem_shortLink.name())){
                msg = msg.replaceFirst(BiSingleEventName.redeem_shortLink.name(),"");
                tagReplace = BiSingleEventName.redeem_shortLink.name();
            }else if(msg.startsWith(BiSingleEventName.share_shortlink.name())){
                msg = msg.replaceFirst(BiSingleEventName.share_shortlink.name(),"");
                tagReplace = BiSingleEventName.share_shortlink.name();
            }else if(msg.startsWith(BiSingleEventName.installed_from_shortlink.name())){
                msg = msg.replaceFirst(BiSingleEventName.installed_from_shortlink.name(),"");
                tagReplace = BiSingleEventName.installed_from_shortlink.name();
            }else if(msg.startsWith(BiSingleEventName.login_from_shortlink.name())){
                msg = msg.replaceFirst(BiSingleEventName.login_from_shortlink.name(),"");
                tagReplace = BiSingleEventName.login_from_shortlink.name();
            }else if(msg.startsWith(BiSingleEventName.redeem_fb_shareImage.name())){
                msg = msg.replaceFirst(BiSingleEventName.redeem_fb_shareImage.name(),"");
                tagReplace = BiSingleEventName.redeem_fb_shareImage.name();
            }else if(msg.startsWith(BiSingleEventName.share_fb_shareImage.name())){
                msg = msg.replaceFirst(BiSingleEventName.share_fb_shareImage.name(),"");
                tagReplace = BiSingleEventName.share_fb_shareImage.name();
            }else if(msg.startsWith(BiSingleEventName.daldazo_button_click.name())){
                msg = msg.replaceFirst(BiSingleEventName.daldazo_button_click.name(),"");
                tagReplace = BiSingleEventName.daldazo_button_click.name();
            }
            // Parsed before the uid check, so a bean that has a uid but whose text is not JSON
            // also comes back unchanged through the catch.
            JSONObject jsonObject = new JSONObject(msg);
            String uid = element.uid;
            // A bean that already carries a uid skips the rewrite below.
            if (!TextUtils.isEmpty(uid)) {
                return element;
            }

            final Context appContext = ContextConstantUtils.getActiveContext();
            // The stored value is itself a JSON object holding created_ts as a string and fpid.
            // When it is empty, the element is only re-serialized, with no new fields.
            String adRevData = LocalStorageUtils.retrieve(appContext, "created_ts", "");
            Long firstTime = LocalStorageUtils.getFirstLaunchTs(appContext);
            if(!TextUtils.isEmpty(adRevData)) {
                JSONObject adRevDataJo = new JSONObject(adRevData);
                Long timesTmp = Long.parseLong(adRevDataJo.getString("created_ts"));
                // Example: a first launch of 500 and a stored created_ts of "800" give install_ts
                // 500; a stored value of "300" would give 300.
                firstTime = Math.min(firstTime, timesTmp);
                jsonObject.put("user_id", adRevDataJo.getString("fpid"));
                JSONObject properties = jsonObject.getJSONObject("properties");
                LogUtil.terminal(new CGNormalReportLog.Builder(
                            CGBi.LOG_TAG,
                            CGBaseLogBean.BI_MODULE
                        )
                        .module(CGBaseLogBean.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("userIdCreateTs:"+firstTime)
                        .build());
                properties.put("install_ts", firstTime);
                jsonObject.put("properties", properties);
            }
            // uid is still empty here, so each offline attempt on the same head runs this rewrite
            // again.
            element.uid = uid;
            // Puts the tag prefix back so sendBean can dispatch on it, for example Custom followed
            // by the JSON text.
            element.element = String.format(Locale.getDefault(), "%s%s", tagReplace, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return element;
    }

    /**
     * Synchronized on this rather than on the deque, because sendQueue may be null or about to be
     * replaced. A missing or unreadable file, or a read that yields null, leaves an empty
     * LinkedList. A successful read replaces any deque already held.
     */
    private synchronized void loadQueue() {
        if (context != null) {
            final File file = context.getFileStreamPath("BiStorageQueue");
            if(file.exists()) {
                try {
                    // Unchecked cast: whatever was serialized is used as the deque, which is why
                    // sendHead tests each head's type.
                    sendQueue = (Deque<CGBiSendQueueBean>) ObjectStorageUtils.readState(context, "BiStorageQueue");
                } catch (Exception e) {
                    sendQueue = null;
                    e.printStackTrace();
                }
            }
        }

        if (sendQueue == null) {
            sendQueue = new LinkedList<>();
        }
    }

    private void sendHead() {
        if (sendQueue != null) {
            synchronized (sendQueue){
                // The empty check comes first, so an empty queue never sets sending. getAndSet
                // keeps a single request in flight. The flag is cleared by dropSentHead, by
                // resumeSending, by the no-network branch and the early returns of sendBean or by a
                // bad head below.
                // While it is set the head cannot change, which lets dropSentHead remove the first
                // element without checking it.
                if (sendQueue.isEmpty() || sending.getAndSet(true)) {
                    return;
                }
                try {
                    Object head = sendQueue.peek();
                    if(head != null) {
                        CGBiSendQueueBean bean;
                        // A head that is not a CGBiSendQueueBean is taken as a bare element string
                        // and wrapped in a new bean with the current app live time and an empty
                        // uid. The wrapper is not stored, so each attempt builds a fresh one with
                        // a new timestamp.
                        if(head instanceof CGBiSendQueueBean){
                            bean = (CGBiSendQueueBean) head;
                        } else{
                            bean = new CGBiSendQueueBean();
                            bean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                            bean.element = (String) head;
                            bean.uid = "";
                        }
                        // Returns with sending still true while the request is out. sendBean
                        // clears the flag itself on its early returns and when there is no
                        // network.
                        sendBean(bean);
                    }else{
                        // A null element has nothing to send, so it is removed and the flag
                        // cleared. The next head waits for a later trigger, and the removal
                        // reaches the file only with the next write.
                        sendQueue.poll();
                        sending.set(false);
                    }
                    return;
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                                logTag,
                                CGBi.LOG_TAG
                            )
                            .logLevel(CGLog.LogLevel.e)
                            .logs("storageQueue: error " + e.getMessage())
                            .build());
                    // Any failure while preparing or sending the head, such as a head that is
                    // neither a bean nor a String, drops that head so it cannot stop the queue on
                    // every flush.
                    sendQueue.poll();
                    sending.set(false);
                    return;
                }
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(
                        logTag,
                        CGBi.LOG_TAG
                    )
                    .logLevel(CGLog.LogLevel.d)
                    .logs("storageQueue: null ")
                    .build());
        }
    }

    /**
     * Runs on the send thread after a success or a 403. It saves the shortened queue, clears the
     * flag and calls sendHead while still holding the deque lock, which Java's reentrant monitors
     * allow. The queue therefore drains request after request without another flush. On an empty
     * queue it does nothing, and the flag is not cleared.
     */
    private void dropSentHead() {
        if (sendQueue != null) {
            synchronized (sendQueue){
                if (!sendQueue.isEmpty()) {
                    sendQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(sendQueue, context, "BiStorageQueue");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sending.set(false);
                    sendHead();
                }
            }
        }
    }

    /**
     * Moves the removal from the response listener onto the send thread, so it is ordered with
     * sendHead and resumeSending.
     */
    private void scheduleDropSentHead() {
        runOnSendExecutor(new Runnable() {
            @Override
            public void run() {
                dropSentHead();
            }
        });
    }

    /**
     * Called from the retry handler on the main thread; the resend itself runs on the send thread.
     */
    private void scheduleResend() {
        runOnSendExecutor(new Runnable() {
            @Override
            public void run() {
                resumeSending();
            }
        });
    }

    /**
     * Builds and starts the request for one head. Each missing setting (null config, empty appTag
     * or appKey, null endpoint) clears the flag and returns, leaving the head queued for the next
     * trigger. Core, Custom and Backend prefixes use the configured appTag plus that tag's suffix.
     * Each BiSingleEventName prefix switches to that event's own tag, key and mtag. The prefix is
     * removed from the body.
     */
    private void sendBean(final CGBiSendQueueBean bean) {
        if(bean == null){
            return;
        }
        if(config == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(
                        logTag,
                        CGBi.LOG_TAG
                    )
                    .logLevel(CGLog.LogLevel.d)
                    .logs( "RUM events flushed, RumConfig==null")
                    .build());
            sending.set(false);
            return;
        }
        String appTag = config.getAppTag();
        String appKey = config.getAppKey();
        String endPoint = config.getEndpoint();
        if(TextUtils.isEmpty(appTag)){
            LogUtil.terminal(new CGNormalReportLog.Builder(
                        logTag,
                        CGBi.LOG_TAG
                    )
                    .logLevel(CGLog.LogLevel.d)
                    .logs( "Bi events flushed, appTag==null")
                    .build());
            sending.set(false);
            return;
        }
        if(TextUtils.isEmpty(appKey)){
            LogUtil.terminal(new CGNormalReportLog.Builder(
                        logTag,
                        CGBi.LOG_TAG
                    )
                    .logLevel(CGLog.LogLevel.d)
                    .logs( "Bi events flushed, appKey==null")
                    .build());
            sending.set(false);
            return;
        }
        if(endPoint == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(
                        logTag,
                        CGBi.LOG_TAG
                    )
                    .logLevel(CGLog.LogLevel.d)
                    .logs( "Bi events flushed, endpoint==null")
                    .build());
            sending.set(false);
            return;
        }
        String body;
        // copyBean is the same object as bean; prepareOfflineBean rewrites it in place rather than
        // copying it.
        CGBiSendQueueBean copyBean = bean;
        if(ContextConstantUtils.isOffLineMode()) {
             copyBean = prepareOfflineBean(bean);
        }
        String sendMsg = copyBean.element;
        // Default when no prefix matches: the configured appTag with the Core suffix is used, and
        // the element text is sent as it is.
        String tagReplace = appTag + EventTag.Core.getTagSuffix();
        if (sendMsg.startsWith(EventTag.Core.name())) {
            sendMsg = sendMsg.replaceFirst(EventTag.Core.name(), "");
            tagReplace = appTag + EventTag.Core.getTagSuffix();
        } else if (sendMsg.startsWith(EventTag.Custom.name())) {
            sendMsg = sendMsg.replaceFirst(EventTag.Custom.name(), "");
            tagReplace = appTag + EventTag.Custom.getTagSuffix();
        } else if (sendMsg.startsWith(EventTag.Backend.name())) {
            sendMsg = sendMsg.replaceFirst(EventTag.Backend.name(), "");
            tagReplace = appTag + EventTag.Backend.getTagSuffix();
        } else if(sendMsg.startsWith(BiSingleEventName.ad_revdata.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.ad_revdata.name(),"");
            // appTag is replaced only for the log line below. The URL uses tagReplace and the
            // signature uses appKey.
            appTag = BiSingleEventName.ad_revdata.getTag();
            appKey = BiSingleEventName.ad_revdata.getKey();
            tagReplace = BiSingleEventName.ad_revdata.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.sdk_collection.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.sdk_collection.name(),"");
            appTag = BiSingleEventName.sdk_collection.getTag();
            appKey = BiSingleEventName.sdk_collection.getKey();
            tagReplace = BiSingleEventName.sdk_collection.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.self_attribution_event.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.self_attribution_event.name(),"");
            appTag = BiSingleEventName.self_attribution_event.getTag();
            appKey = BiSingleEventName.self_attribution_event.getKey();
            tagReplace = BiSingleEventName.self_attribution_event.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.delivered.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.delivered.name(),"");
            appTag = BiSingleEventName.delivered.getTag();
            appKey = BiSingleEventName.delivered.getKey();
            tagReplace = BiSingleEventName.delivered.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.open.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.open.name(),"");
            appTag = BiSingleEventName.open.getTag();
            appKey = BiSingleEventName.open.getKey();
            tagReplace = BiSingleEventName.open.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.redeem_shortLink.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.redeem_shortLink.name(),"");
            appTag = BiSingleEventName.redeem_shortLink.getTag();
            appKey = BiSingleEventName.redeem_shortLink.getKey();
            tagReplace = BiSingleEventName.redeem_shortLink.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.share_shortlink.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.share_shortlink.name(),"");
            appTag = BiSingleEventName.share_shortlink.getTag();
            appKey = BiSingleEventName.share_shortlink.getKey();
            tagReplace = BiSingleEventName.share_shortlink.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.installed_from_shortlink.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.installed_from_shortlink.name(),"");
            appTag = BiSingleEventName.installed_from_shortlink.getTag();
            appKey = BiSingleEventName.installed_from_shortlink.getKey();
            tagReplace = BiSingleEventName.installed_from_shortlink.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.login_from_shortlink.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.login_from_shortlink.name(),"");
            appTag = BiSingleEventName.login_from_shortlink.getTag();
            appKey = BiSingleEventName.login_from_shortlink.getKey();
            tagReplace = BiSingleEventName.login_from_shortlink.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.redeem_fb_shareImage.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.redeem_fb_shareImage.name(),"");
            appTag = BiSingleEventName.redeem_fb_shareImage.getTag();
            appKey = BiSingleEventName.redeem_fb_shareImage.getKey();
            tagReplace = BiSingleEventName.redeem_fb_shareImage.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.share_fb_shareImage.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.share_fb_shareImage.name(),"");
            appTag = BiSingleEventName.share_fb_shareImage.getTag();
            appKey = BiSingleEventName.share_fb_shareImage.getKey();
            tagReplace = BiSingleEventName.share_fb_shareImage.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.cmp_user_commit.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.cmp_user_commit.name(),"");
            appTag = BiSingleEventName.cmp_user_commit.getTag();
            appKey = BiSingleEventName.cmp_user_commit.getKey();
            tagReplace = BiSingleEventName.cmp_user_commit.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.accepted_privacy_v.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.accepted_privacy_v.name(),"");
            appTag = BiSingleEventName.accepted_privacy_v.getTag();
            appKey = BiSingleEventName.accepted_privacy_v.getKey();
            tagReplace = BiSingleEventName.accepted_privacy_v.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.ump_user_commit.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.ump_user_commit.name(),"");
            appTag = BiSingleEventName.ump_user_commit.getTag();
            appKey = BiSingleEventName.ump_user_commit.getKey();
            tagReplace = BiSingleEventName.ump_user_commit.mtag;
        }else if(sendMsg.startsWith(BiSingleEventName.daldazo_button_click.name())){
            sendMsg = sendMsg.replaceFirst(BiSingleEventName.daldazo_button_click.name(),"");
            appTag = BiSingleEventName.daldazo_button_click.getTag();
            appKey = BiSingleEventName.daldazo_button_click.getKey();
            tagReplace = BiSingleEventName.daldazo_button_click.mtag;
        }
        // The timestamp stored at enqueue time is reused, so every retry of the same bean sends
        // the same timestamp and signature. A wrapped String head gets a new timestamp on each
        // attempt.
        final String timeStamp = copyBean.timeStamp;
        // The signature covers tagReplace, the timestamp and the key that belongs to the chosen
        // tag.
        String sign = DeviceUtils.makeSignature(tagReplace, timeStamp, appKey);

        // Example: endpoint E, tag T, timestamp 42 and signature S give
        // E?tag=T&timestamp=42&num=1&signature=S. num is always 1, matching the single element in
        // the body.
        final StringBuilder url = new StringBuilder(endPoint);
        url.append("?tag=");
        url.append(tagReplace);
        url.append("&timestamp=");
        url.append(timeStamp);
        url.append("&num=");
        url.append(1);
        url.append("&signature=");
        url.append(sign);

        LogUtil.terminal(LogUtil.LogType.d, null, logTag, String.format("Bi element send start: %s,%s,%s", tagReplace, appTag, appKey));

        // Collapses each pair of consecutive newlines into one, scanning left to right, so a
        // followed by three newlines and b becomes a, two newlines, b.
        body = sendMsg.replaceAll("\n\n", "\n");
        // Final reference so the error listener can log the element text that was sent.
        final CGBiSendQueueBean finalBean = copyBean;
        final CGStringRequest request = new CGStringRequest(url.toString(), body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String msg = String.format(Locale.getDefault(), "BI events flushed %s, request:%s, message:%s",
                        TextUtils.isEmpty(response) ? "fail" : response,
                        url, body);
                VerificationUtils.BiSendToPc("result", msg, 1);
                LogUtil.terminal(new CGNormalReportLog.Builder(
                            CGBi.LOG_TAG,
                            CGBaseLogBean.BI_MODULE
                        )
                        .logType(CGBi.isTraceBiToRum?CGLog.LogType.rum:null)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendBIData")
                        .eTag("bi-data-send-success")
                        .currentState("success")
                        .logs( msg)
                        .build());
                // Any response, including an empty one logged as fail, removes the head. The
                // removal happens on the send thread, and the flag stays set until then.
                scheduleDropSentHead();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.fillInStackTrace();
                // Takes the first non-empty value among the localized message, the plain message
                // and the HTTP status code. If none of them is present, message stays empty or
                // null.
                String message = error.getLocalizedMessage();
                if (TextUtils.isEmpty(message)) {
                    message = error.getMessage();
                }
                if (TextUtils.isEmpty(message)) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        message = String.valueOf(networkResponse.statusCode);
                    }
                }
                VerificationUtils.BiSendToPc("result", "BI events flushed fail, onErrorResponse: " + message, 0);
                LogUtil.terminal(new CGNormalReportLog.Builder(
                            CGBi.LOG_TAG,
                            CGBaseLogBean.BI_MODULE
                        )
                        .logType(CGBi.isTraceBiToRum?CGLog.LogType.rum:null)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendBIData")
                        .eTag("bi-data-send-fail")
                        .logs( String.format("BI events flushed fail ,url:%s , onErrorResponse: %s \n sendMsg:%s",url.toString(), message, finalBean.element))
                        .build());
                NetworkResponse networkResponse = error.networkResponse;
                // A 403 is treated as final: the head is dropped like a delivered one, so that
                // event is not sent again.
                if (networkResponse != null && networkResponse.statusCode == 403) {
                    scheduleDropSentHead();
                } else {
                    // error network retry
                    if (retryHandler != null && !retryHandler.hasMessages(101)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(
                                    getLogTag(),
                                    CGBi.LOG_TAG
                                )
                                .logLevel(CGLog.LogLevel.d)
                                .logs( "overside max retry times, retry at 1 min")
                                .build());
                        retryHandler.sendEmptyMessageDelayed(101, 30000);
                    }
                }


            }
        });

        // With no network the request is never queued, the flag is cleared and the head stays.
        // Nothing is sent until a later flush, because this path schedules no retry.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            sending.set(false);
        }
    }


    /**
     * Clears the flag unconditionally: after a failed request it is still set, and sendHead would
     * otherwise return at once. sending is null if the initQueue task has not run yet.
     */
    private void resumeSending() {
        if(sending != null){
            sending.set(false);
        }
        sendHead();
    }

    /**
     * Queues one event. Text that starts with a tag name sendBean knows is routed by that tag;
     * other text is sent whole under the Core tag. The bean is stamped here with the app live time
     * and CGBi.mUid. Each call rewrites the whole file, and sending does not start until a flush.
     */
    public void enqueueEvent(final String element) {
        runOnSubmitExecutor(new Runnable() {
            @Override
            public void run() {
                // Non-null once the initQueue task has run, and the single submit thread runs that
                // task before this one.
                if (sendQueue != null) {
                    synchronized (sendQueue) {
                        CGBiSendQueueBean bean = new CGBiSendQueueBean();
                        bean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                        bean.element = element;
                        bean.uid = CGBi.mUid;
                        sendQueue.add(bean);
                        //将本地事件写入文件
                        try {
                            // The full deque is serialized on each add, so the cost of the write
                            // grows with the number of pending events.
                            ObjectStorageUtils.writeState(sendQueue, context, "BiStorageQueue");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a new cleared flag and loads the deque on the submit thread. A later call would
     * replace the flag and, when the file exists, the in-memory deque with its stored copy.
     */
    public void initQueue() {
        runOnSubmitExecutor(new Runnable() {
            @Override
            public void run() {
                sending = new AtomicBoolean();
                loadQueue();
            }
        });
    }

    /**
     * Only starts sending. It does nothing if the queue is empty or a request is already in
     * flight. It passes through the submit pool first, so it runs after the enqueueEvent tasks
     * submitted before it and sees their events.
     */
    public void flush(){
        runOnSubmitExecutor(new Runnable() {
            @Override
            public void run() {
                // The second hop puts sendHead on the send thread, where all handling of the head
                // runs.
                runOnSendExecutor(new Runnable() {
                    @Override
                    public void run() {
                        sendHead();
                    }
                });
            }
        });
    }

    /**
     * The new info is read by the next sendBean. A request already started keeps the endpoint and
     * key it was built with.
     */
    public void setConfig(BiInfo biInfo) {
        config = biInfo;
    }
}
