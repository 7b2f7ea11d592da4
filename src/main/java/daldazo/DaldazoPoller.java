/*
 * Runs one repeating info request at a time: startPolling cancels any previous task and starts one
 * that fires at once. Each result may retune the interval. The first result after a start is
 * stored, logged and passed to the presenter; after that, only results whose points string differs
 * from the stored one are. Polling stops when the store has no daldazo or the server says not to
 * poll.
 */
package daldazo;

import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResponseCallback;
import com.caltanix.sdk.network.client.ResponseWithMeta;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.social.daldazo.model.request.GetDALDAZOAbstractRequest;

import logging.CgsidLogger;
import network.polling.PollCallbacks;
import network.polling.PollController;
import network.polling.PollRunner;
import network.polling.Poller;

/**
 * Polls the DALDAZO info endpoint, every 30 seconds unless the server sets another interval, and
 * pushes changed info to the store and presenter.
 */
public class DaldazoPoller {

    public static final String TAG = "c";

    private CGDaldazoPresenter presenter;
    private DaldazoStore store;

    private PollController pollingTask;

    /**
     * False until the first result after a start is accepted; stopPolling resets it.
     */
    private boolean infoUpdated = false;

    public DaldazoPoller(CGDaldazoPresenter presenter, DaldazoStore store) {
        this.presenter = presenter;
        this.store = store;
    }

    /**
     * Copies the response metadata onto the info so the raw response travels with it; a null
     * response or value gives null.
     */
    private DALDAZOUserInfo extractUserInfo(ResponseWithMeta<DALDAZOUserInfo> responseWithMeta) {
        DALDAZOUserInfo userInfo = responseWithMeta != null ? responseWithMeta.value : null;
        if (userInfo != null) {
            userInfo.originResponseData = responseWithMeta.metadata;
        }
        return userInfo;
    }

    private PollCallbacks<ResponseWithMeta<DALDAZOUserInfo>> createPollCallback() {
        return new PollCallbacks<ResponseWithMeta<DALDAZOUserInfo>>() {

            @Override
            public void onResult(ResponseWithMeta<DALDAZOUserInfo> data, int pollCount) {
                DALDAZOUserInfo userInfo = extractUserInfo(data);
                if (userInfo == null) {
                    return;
                }
                // The server interval is in seconds, e.g. 15 becomes 15000 ms. It applies only
                // when whetherPoll is 1 and the interval is positive.
                if (userInfo.whetherPoll == 1 && userInfo.interval > 0 && DaldazoPoller.this.pollingTask != null) {
                    DaldazoPoller.this.pollingTask.setIntervalMs(userInfo.interval * 1000L);
                }
                if (DaldazoPoller.this.infoUpdated) {
                    String remoteCgsPoints = userInfo.cgsPoints;
                    // A null remote value never counts as a change. With "120" stored, a remote
                    // "120" is dropped, while "150" is stored and pushed.
                    if (remoteCgsPoints == null || remoteCgsPoints.equals(DaldazoPoller.this.store.getCgsPoints())) {
                        return;
                    }
                }
                DaldazoPoller.this.infoUpdated = true;
                DaldazoPoller.this.store.setUserInfo(userInfo);
                DaldazoEventLogger.getInstance().logEventJson("CGS_INFO_UPDATED", userInfo.toJsonString());
                DaldazoPoller.this.presenter.notifyInfoUpdated(userInfo);
            }

            // whetherPoll 0 stops. Otherwise polling goes on for a null info or a positive
            // interval, so whetherPoll 1 with interval 0 stops, while whetherPoll 2 with interval
            // 10 continues.
            @Override
            public boolean shouldContinue(ResponseWithMeta<DALDAZOUserInfo> data, int pollCount) {
                DALDAZOUserInfo daldazoUserInfo = extractUserInfo(data);
                // Stops once no daldazo is stored, in memory or on disk.
                if (TextUtils.isEmpty(DaldazoPoller.this.store.getDaldazo())) {
                    return false;
                }
                if (daldazoUserInfo != null && daldazoUserInfo.whetherPoll == 0) {
                    return false;
                }
                return daldazoUserInfo == null || daldazoUserInfo.interval > 0;
            }

            @Override
            public void onError(NetworkError error, int pollCount) {
                // A null error is only logged, and the presenter is not told.
                if (error == null) {
                    CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_NETWORK_REQUEST_FAILED);
                    cgsdkError.setUniContext("NetworkError is null");
                    CgsidLogger.logError(TAG, "onPollFailure", "error is null", cgsdkError);
                    return;
                }
                long errorCode = error.getCode();
                DaldazoPoller.this.presenter.onErrorCode(errorCode);
            }

        };
    }

    public void startPolling(String daldazo) {
        // Stopping first leaves at most one task and resets infoUpdated, so the first result for
        // the new daldazo is always pushed.
        stopPolling();
        GetDALDAZOAbstractRequest request = new GetDALDAZOAbstractRequest(daldazo);
        request.skipDedup();
        request.skipRetry();
        // The same request object is reused for each run; the first run has a delay of 0 and later
        // runs come every 30000 ms by default.
        pollingTask = Poller.startPolling(new PollRunner<ResponseWithMeta<DALDAZOUserInfo>>() {
            @Override
            public void execute(final ResponseCallback<ResponseWithMeta<DALDAZOUserInfo>> callback) {
                request.postWithMeta(callback);
            }
        }, 0L, 30000L, createPollCallback());
    }

    public void stopPolling() {
        if (pollingTask != null) {
            pollingTask.stop();
            pollingTask = null;
        }
        infoUpdated = false;
    }

}
