/*
 * Checks whether registered modules can reach at least one of their configured URLs, falls back to
 * a per-module IP and port when none answers, and reports every outcome both to the module's
 * callback and to the log pipeline. Requests are kept by label in a concurrent map. Registration
 * starts an initial check, retryCheck starts one after a failed request, and onNetworkSwitched
 * rechecks the stored requests. verifyDomains guards each request with its atomic checking flag
 * and a minimum interval since lastCheckTime, then probes the URLs in order on a pool thread until
 * one connects. If none connects, verifyByIp looks up the entry that registerIpList stored under
 * the same label, unless IP checking is switched off.
 */
package com.caltanix.sdk.domain;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.netconfig.DomainCheckCallback;
import app.netconfig.DomainCheckRequest;
import app.netconfig.DomainEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CGDomainConnectivityChecker {

    /*
   Initial verification
   Network switching verification
   Network request failure verification
    */
    public enum TriggerTiming {
        // Initial verification
        InitialVerification,
        // Network switching verification
        NetworkSwitchingVerification,
        // Network request failure verification
        NetworkRequestFailed
    }

    /**
     * When true, reportEvent tags each entry with the rum log type; when false the type is passed
     * as null.
     */
    private boolean rumEnabled = true;
    /**
     * When false, a check that finds no reachable URL goes straight to the
     * AllDomainConnectivityChecksFailed callback without probing the registered IP.
     */
    private boolean ipCheckEnabled = true;

    private CGDomainConnectivityChecker() {
        // The unbounded queue never refuses a task, so the pool grows past its core size of zero
        // to one worker only; queued checks run one after another, and with a keep-alive of zero
        // that worker ends once the queue is empty.
        executor = new ThreadPoolExecutor(0, 6,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialization makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        private static CGDomainConnectivityChecker INSTANCE = new CGDomainConnectivityChecker();
    }
    private final ExecutorService executor;
    /**
     * Keyed by label; a later registration with the same label overwrites the stored request, and
     * retryCheck and onNetworkSwitched read from it on any thread.
     */
    private ConcurrentHashMap<String, DomainCheckRequest> domainInfoMap = new ConcurrentHashMap<>();
    /**
     * Maps a module name to an entry whose domain holds the IP and whose priority holds the port.
     * Stays null until registerIpList first runs; it is written under the instance lock and
     * verifyByIp reads it under the same lock.
     */
    private HashMap<String, DomainEntry> ipInfoMap = null;
    public static CGDomainConnectivityChecker getInstance(){
        return CGDomainConnectivityChecker.InstanceHolder.INSTANCE;
    }

    /**
     * Expects an object whose members are module names, each holding an object with a string "ip"
     * and an int "port". Names are added or replaced one by one, and names missing from a later
     * call keep their earlier entry. A member lacking either field makes the Gson getter throw,
     * which ends the loop with earlier members of the same call already stored.
     */
    public synchronized void registerIpList(JsonObject ipStatusProvider) {
        logDebug("registerIPList registerIPList:" + ipStatusProvider);
        if (this.ipInfoMap == null) {
            this.ipInfoMap = new HashMap<>();
        }
        for (Map.Entry<String, JsonElement> entry : ipStatusProvider.entrySet()) {
            String moduleName = entry.getKey();
            JsonElement jsonElement = entry.getValue();
            JsonObject provider = jsonElement.getAsJsonObject();
            String ip = provider.get("ip").getAsString();
            int port = provider.get("port").getAsInt();
            DomainEntry domainEntry = new DomainEntry();
            domainEntry.domain = ip;
            // The port goes into the priority field, which verifyByIp passes back as the port to
            // probe.
            domainEntry.priority = port;
            ipInfoMap.put(moduleName, domainEntry);
        }
    }

    /**
     * Without a callback the failure can only be logged, so that check comes first. Later
     * validation failures are sent to the callback. An already registered label is replaced and
     * checked again.
     */
    public void registerDomainInfo(DomainCheckRequest domainConnectivityInfo) {
        if (domainConnectivityInfo == null) {
            logDebug("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }
        logDebug("registerDomainConnectivityInfo start :" + domainConnectivityInfo.label);
        if (domainConnectivityInfo.callback == null) {
            String errorMsg = String.format("ModuleName：%s missing necessary parameters ：checkCallback", domainConnectivityInfo.label);
            CGError.DomainConnectivityChecksFailed.setExtra(errorMsg);
            logDebug(errorMsg);
            return;
        }
        if (TextUtils.isEmpty(domainConnectivityInfo.label)) {
            notifyCheckFailed(
                    String.format("ModuleName：%s missing necessary parameters ：moduleName", domainConnectivityInfo.label),
                    domainConnectivityInfo.callback
            );
            return;
        }
        if (domainConnectivityInfo.domains == null || domainConnectivityInfo.domains.size() == 0) {
            notifyCheckFailed(
                    String.format("ModuleName：%s missing necessary parameters ：domainList", domainConnectivityInfo.label),
                    domainConnectivityInfo.callback);
            return;
        }
        if (isRegistered(domainConnectivityInfo.label)) {
            // A new registration of a label (e.g. a second install) replaces the earlier request,
            // so its callback hears the new check.
            logDebug(String.format("ModuleName：%s already registered, replaced", domainConnectivityInfo.label));
        }
        // Stored before the check runs, so retryCheck and onNetworkSwitched can find the request
        // even when this initial check is rejected, for example for lack of network.
        domainInfoMap.put(domainConnectivityInfo.label, domainConnectivityInfo);
        this.verifyDomains(domainConnectivityInfo, TriggerTiming.InitialVerification);
    }

    /**
     * Gates run in this order: null request, network availability, in-flight flag, then minimum
     * interval. Each rejection after the null test reaches the callback through notifyCheckFailed.
     * The work itself is queued on the executor, so this method returns before any probe, and
     * results arrive on the pool thread.
     */
    public void verifyDomains(DomainCheckRequest domainConnectivityInfo, final TriggerTiming triggerTiming) {
        if (domainConnectivityInfo == null) {
            logDebug("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }
        // Reads a static field of SystemUtil rather than probing the network here.
        if (!SystemUtil.isNetWorkAvailable) {
            notifyCheckFailed(
                    String.format("ModuleName：%s Network is not available", domainConnectivityInfo.label),
                    domainConnectivityInfo.callback
            );
            return;
        }
        // Claimed before the interval test so two callers cannot both pass it; the loser hears "is
        // being verified" while the running check keeps the flag.
        if (!domainConnectivityInfo.checking.compareAndSet(false, true)) {
            notifyCheckFailed(String.format("ModuleName：%s is being verified", domainConnectivityInfo.label),
                    domainConnectivityInfo.callback
            );
            return;
        }
        long currentTime = System.currentTimeMillis();
        // For example, with retryIntervalMillis 30000 and a previous check 10000 ms ago, 10000 <
        // 30000, so the flag is released at once and the caller hears "Under time limit".
        if (currentTime - domainConnectivityInfo.lastCheckTime < domainConnectivityInfo.retryIntervalMillis) {
            domainConnectivityInfo.checking.set(false);
            notifyCheckFailed(String.format("ModuleName：%s Under time limit", domainConnectivityInfo.label),
                    domainConnectivityInfo.callback
            );
            return;
        }
        // Stamped when a check is accepted, not when it ends, so the interval counts from the
        // start of the previous check.
        domainConnectivityInfo.lastCheckTime = currentTime;
        domainConnectivityInfo.checking.set(true);

        final DomainCheckRequest finalDomainConnectivityInfo = domainConnectivityInfo;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The finally block releases the flag even if a probe, report or callback throws,
                // so later checks of this request are not locked out.
                try {
                    reportEvent(finalDomainConnectivityInfo.label, triggerTiming.name(), null, null, String.format("Domain name connectivity verification started," + "Module:%s ，triggerTiming:%s", finalDomainConnectivityInfo.label, triggerTiming), null);
                    // Iterating a copy keeps the loop's indexes stable even if the request's list
                    // is changed while the probes run.
                    List<String> domainListCopy = new ArrayList<>(finalDomainConnectivityInfo.domains);
                    boolean isConnect = false;
                    for (int i = 0; i < domainListCopy.size(); i++) {
                        String domain = domainListCopy.get(i);
                        // Empty entries are skipped with no event reported.
                        if (!TextUtils.isEmpty(domain)) {
                            try {
                                // The host is the third part of a URL such as "scheme://host/..."
                                String[] split = domain.split("/");
                                if (split.length > 2) {
                                    // Port 443, whatever scheme the URL has, unless the host names its own port.
                                    isConnect = SystemUtil.checkDomainConnectivity(split[2], 443, finalDomainConnectivityInfo.timeoutMillis);
                                }
                                if (isConnect) {
                                    String msg = String.format("Single domain connectivity verification result Module:%s,isConnect:%s,triggerTiming:%s,domain:%s",
                                            finalDomainConnectivityInfo.label,
                                            true,
                                            triggerTiming,
                                            domain);
                                    reportEvent(finalDomainConnectivityInfo.label, triggerTiming.name(), "success", domain, msg, null);
                                    // The success callback carries the whole configured string,
                                    // not just the host, with a null error and a null IP; the
                                    // break stops further probing.
                                    invokeCallback(finalDomainConnectivityInfo.callback, null, domain, null);
                                    break;
                                } else {
                                    String msg = String.format("Single domain connectivity verification result Module:%s,isConnect:%s,triggerTiming:%s,domain:%s,cgError:%s",
                                            finalDomainConnectivityInfo.label,
                                            false,
                                            triggerTiming,
                                            domain,
                                            CGError.SingleDomainConnectivityChecksFailed.toJsonString()
                                    );
                                    reportEvent(finalDomainConnectivityInfo.label, triggerTiming.name(), "fail", domain, msg, null);
                                }
                            } catch (Exception e) {
                                // A throwing domain is only logged, with no fail event, and the
                                // loop moves on to the next one.
                                logDebug("pingDomainConnectivity Exception：" + e.getMessage());
                            }
                        }
                    }
                    // Reached when every entry failed, was empty or threw; the summary event joins
                    // all entries with commas before the IP fallback decides what the callback
                    // hears.
                    if (!isConnect) {
                        String domainList = TextUtils.join(",", domainListCopy);
                        String msg = String.format("Single domain connectivity verification result Module:%s,isConnect:%s,triggerTiming:%s,domain:%s,cgError:%s",
                                finalDomainConnectivityInfo.label,
                                false,
                                triggerTiming,
                                domainList,
                                CGError.AllDomainConnectivityChecksFailed.toJsonString()
                        );
                        reportEvent(finalDomainConnectivityInfo.label, triggerTiming.name(), "fail", domainList, msg, null);
                        // Runs on the same pool thread inside the try, so the checking flag stays
                        // set until the IP probe has finished too.
                        verifyByIp(finalDomainConnectivityInfo, triggerTiming);
                    }
                } finally {
                    finalDomainConnectivityInfo.checking.set(false);
                }
            }
        });
    }

    /**
     * Every gate rejection comes here; the callback receives the DomainConnectivityChecksFailed
     * constant after its extra text has been set to this message.
     */
    private void notifyCheckFailed(String errorMsg, DomainCheckCallback checkCallback) {
        CGError error = CGError.DomainConnectivityChecksFailed;
        error.setExtra(errorMsg);
        invokeCallback(checkCallback, error, null, null);
        logDebug(errorMsg);
    }

    /**
     * Three paths end in AllDomainConnectivityChecksFailed: IP checking off, no IP map registered
     * yet, or no entry for this label. With an entry, the IP and port are probed, and the callback
     * gets either a connect string with a null error or DomainConnectivityCheckIPFailed with a
     * null string. The domain argument is null on every path.
     */
    private void verifyByIp(DomainCheckRequest finalDomainConnectivityInfo, TriggerTiming triggerTiming) {
        if (!ipCheckEnabled) {
            invokeCallback(finalDomainConnectivityInfo.callback, CGError.AllDomainConnectivityChecksFailed, null, null);
            reportEvent(finalDomainConnectivityInfo.label,
                    triggerTiming.name(),
                    "fail",
                    null,
                    "AllDomainConnectivityChecksFailed",
                    CGError.AllDomainConnectivityChecksFailed);
            return;
        }
        if (ipInfoMap != null) {
            logDebug(String.format("start connectIP , moduleName:%s", finalDomainConnectivityInfo.label));
            DomainEntry domainEntry;
            // Uses the same lock as the synchronized registerIpList, so the plain HashMap is not
            // read while it is being filled.
            synchronized (this) {
                domainEntry = ipInfoMap.get(finalDomainConnectivityInfo.label);
            }
            if (domainEntry != null) {
                boolean isConnect = SystemUtil.checkDomainConnectivity(
                        domainEntry.domain,
                        domainEntry.priority,
                        finalDomainConnectivityInfo.timeoutMillis);
                String connectIP = null;
                CGError cgError = null;
                if (isConnect) {
                    // For example, an entry with port 8443 yields the IP followed by ":8443/".
                    connectIP = domainEntry.domain + ":" + domainEntry.priority + "/";
                } else {
                    cgError = CGError.DomainConnectivityCheckIPFailed;
                }
                reportEvent(finalDomainConnectivityInfo.label,
                        triggerTiming.name(),
                        isConnect ? "success" : "fail",
                        null,
                        String.format("connectIP moduleName:%s,isConnect:%s", finalDomainConnectivityInfo.label, isConnect),
                        cgError);
                invokeCallback(finalDomainConnectivityInfo.callback, cgError, null, connectIP);
            } else {
                invokeCallback(finalDomainConnectivityInfo.callback, CGError.AllDomainConnectivityChecksFailed, null, null);
                reportEvent(finalDomainConnectivityInfo.label,
                        triggerTiming.name(),
                        "fail",
                        null,
                        "AllDomainConnectivityChecksFailed:" + finalDomainConnectivityInfo.label,
                        CGError.AllDomainConnectivityChecksFailed);
            }
        } else {
            invokeCallback(finalDomainConnectivityInfo.callback, CGError.AllDomainConnectivityChecksFailed, null, null);
            reportEvent(finalDomainConnectivityInfo.label,
                    triggerTiming.name(),
                    "fail",
                    null,
                    "AllDomainConnectivityChecksFailed",
                    CGError.AllDomainConnectivityChecksFailed);
        }
    }

    /**
     * A null callback means the outcome is only logged. The callback runs on the calling thread:
     * the pool thread for probe results, the caller's thread for gate rejections.
     */
    private void invokeCallback(DomainCheckCallback checkCallback, CGError error, String domain, String connectIP) {
        logDebug(String.format("domainConnectivityCheckCallback host:%s,cgError:%s", domain, error != null ? error.toJsonString() : "null"));
        if (checkCallback != null) {
            checkCallback.domainConnectivityCheckCallback(error, domain, connectIP);
        }
    }

    private boolean isRegistered(String moduleName) {
        return !(domainInfoMap == null) && domainInfoMap.containsKey(moduleName);
    }

    /**
     * An unknown name makes get return null, which verifyDomains logs and ignores. A null name
     * makes ConcurrentHashMap.get throw.
     */
    public void retryCheck(final String moduleName) {
        logDebug("retryCheckModuleDomain moduleName:" + moduleName);
        if (domainInfoMap != null) {
            DomainCheckRequest domainConnectivityInfo = domainInfoMap.get(moduleName);
            this.verifyDomains(domainConnectivityInfo, TriggerTiming.NetworkRequestFailed);
        }
    }

    private void logDebug(String msg) {
        logMessage(msg, CGLog.LogLevel.d);
    }

    private void logMessage(String msg, CGLog.LogLevel logLevel) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(
                        "CGDomainConnectivityChecker",
                        CGBaseLogBean.TOOLS_MODULE
                )
                        .logLevel(logLevel)
                        .logs(String.format("[DomainConnectivityChecker] %s", msg))
                        .build()
        );
    }

    /**
     * Status and URL are set only when non-empty. Passing an error adds its code and raises the
     * level from d to e.
     */
    private void reportEvent(String moduleName, String triggerTiming, String status, String domain, String msg, CGError cgError) {
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder("CGDomainConnectivityChecker", CGBaseLogBean.DOMAIN_CONNECTIVITY_MODULE)
                .logType(rumEnabled ? CGLog.LogType.rum : null)
                .logLevel(CGLog.LogLevel.d)
                .eTag(moduleName)
                .eventParams(triggerTiming)
                .logs(String.format("[DomainConnectivityChecker] %s", msg));
        if (!TextUtils.isEmpty(domain)) {
            builder.setHttpUrl(domain);
        }
        if (!TextUtils.isEmpty(moduleName)) {
            builder.eTag(moduleName);
        }
        if (!TextUtils.isEmpty(triggerTiming)) {
            builder.eventParams(triggerTiming);
        }
        if (!TextUtils.isEmpty(status)) {
            builder.currentState(status);
        }
        if (cgError != null) {
            builder.errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e);
        }
        LogUtil.terminal(builder.build());
    }

    /**
     * Each stored request goes through the verifyDomains gates on its own, so one that is still
     * running or inside its interval gets a failure callback instead of a new check. The key set
     * is weakly consistent, so labels registered during the loop may or may not be visited.
     */
    public void onNetworkSwitched() {
        logDebug("networkSwitchingDomainConnectivity start");
        if (domainInfoMap == null || domainInfoMap.size() <= 0) {
            logDebug("networkSwitchingDomainConnectivity error: domainInfoHashMap is empty");
            return;
        }
        Set<String> domainConnectivityInfoSet = domainInfoMap.keySet();
        for (String key : domainConnectivityInfoSet) {
            DomainCheckRequest domainConnectivityInfo = domainInfoMap.get(key);
            // A request with the label "fpcs" is not rechecked on a network switch; it is still
            // checked at registration and on retryCheck.
            if (domainConnectivityInfo != null && !"fpcs".equals(domainConnectivityInfo.label)) {
                verifyDomains(domainConnectivityInfo, TriggerTiming.NetworkSwitchingVerification);
            }
        }
    }

    /**
     * Applies to events reported after the call, including those of checks already running.
     */
    public void setRumEnabled(boolean rumEnabled) {
        this.rumEnabled = rumEnabled;
    }

    /**
     * Read when a check reaches the IP fallback, so a change also affects checks already queued.
     */
    public void setIpCheckEnabled(boolean ipCheckEnabled) {
        this.ipCheckEnabled = ipCheckEnabled;
    }
}
