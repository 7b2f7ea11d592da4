/*
 * Installs the SDK against the local backend through RumHost and checks what reaches the RUM
 * collector: events tracked through CGRumWrapper, service monitoring records, the SDK's own log
 * lines and requests, and the production log-level filter. Each test first calls installed with
 * the environment to use, then reads the collector's record through rum.last and rum.posted;
 * tearDown stops the backend. The SDK posts events of its own alongside the game's, so lookups
 * match on an event name and, where needed, one property value.
 */
package com.caltanix.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackendStandIn;
import backend.RumCollector;

import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CGRumTest {

    private final RumHost rum = new RumHost();

    @After
    public void tearDown() {
        rum.stop();
    }

    /**
     * Must run before anything is played: RumHost.start resets the SDK statics and serves the
     * config set that the install then reads.
     */
    private void installed(String environment) throws Exception {
        rum.start();
        rum.install(environment);
    }

    @Test
    public void trackEventIsPostedSignedWithTheAppsTagAndKey() throws Exception {
        installed("sandbox");
        rum.host.play("CGRumWrapper.trackEvent level_start");

        // A null key means any level_start event matches.
        JSONObject event = rum.last("level_start", null, null);
        assertNotNull(rum.posted().toString(), event);
        assertEquals("idlecourier", event.getString("app_id"));
        assertEquals("1.0", event.getString("data_version"));
        BackendStandIn.Received request = rum.host.backend.received().stream()
                .filter(r -> r.path.equals(RumCollector.PATH) && r.body.contains("\"level_start\"")).findFirst().get();
        assertEquals("idlecourier_rum", request.query.get("tag"));
        assertEquals("1", request.query.get("num"));
        // The signature is the MD5 of tag, timestamp and the app's RUM key joined in that order;
        // the expected value is rebuilt from the timestamp the request actually carried.
        assertEquals(BackendStandIn.md5("idlecourier_rum" + request.query.get("timestamp") + "rum-key-idlecourier"),
                request.query.get("signature"));
    }

    @Test
    public void trackEventWithJsonCarriesItsFields() throws Exception {
        installed("sandbox");
        // The trailing JSON becomes the event's properties, with numbers kept as numbers.
        rum.host.play("CGRumWrapper.trackEvent level_end {\"level\": 3, \"stars\": 2}");

        JSONObject properties = rum.last("level_end", null, null).getJSONObject("properties");
        assertEquals(3, properties.getInt("level"));
        assertEquals(2, properties.getInt("stars"));
    }

    @Test
    public void traceServiceMonitoringOfAnApi() throws Exception {
        installed("sandbox");
        rum.host.play("CGRumWrapper.traceServiceMonitoring shop order create 1 7 9");

        // Filtering on module=shop skips the service_monitorin events the SDK sends for its own
        // requests.
        JSONObject properties = rum.last("service_monitorin", "module", "shop").getJSONObject("properties");
        assertEquals("shop", properties.getString("module"));
        assertEquals("order", properties.getString("service_name"));
        assertEquals("create", properties.getString("api_name"));
        assertEquals(1, properties.getInt("api_type"));
        assertEquals(7, properties.getInt("biz_code"));
        assertEquals(9, properties.getInt("biz_sub_code"));
        // Without the request arguments no domain property is added.
        assertFalse(properties.has("domain"));
    }

    @Test
    public void traceServiceMonitoringWithItsRequestKeepsTheWrappersMeaning() throws Exception {
        installed("sandbox");
        // After the six core arguments come domain, uri, method, latency and response size, in
        // that order.
        rum.host.play("CGRumWrapper.traceServiceMonitoring shop order create 1 7 9 shop.example /v1/order POST 120 512");

        JSONObject properties = rum.last("service_monitorin", "module", "shop").getJSONObject("properties");
        assertEquals("shop", properties.getString("module"));
        assertEquals("create", properties.getString("api_name"));
        assertEquals(9, properties.getInt("biz_sub_code"));
        assertEquals("shop.example", properties.getString("domain"));
        assertEquals("/v1/order", properties.getString("uri"));
        assertEquals("POST", properties.getString("method"));
        assertEquals(120, properties.getLong("http_latency"));
        assertEquals(512, properties.getLong("response_size"));
        // not the HTTP-call form (service, url, status, latency, sizes, user, request id, ...)
        assertFalse(properties.has("http_url"));
        assertFalse(properties.has("req_id"));
    }

    @Test
    public void theSdksOwnLogLinesReachRum() throws Exception {
        installed("sandbox");

        // Installing alone is enough: the install success line reaches RUM as a debug-level
        // server_log with CGSdk as call_stack_symbols.
        JSONObject properties = rum.last("server_log", "call_stack_symbols", "CGSdk").getJSONObject("properties");
        assertEquals("install", properties.getString("service_name"));
        assertEquals("d", properties.getString("log_level"));
        String log = properties.getString("log");
        assertTrue(log, log.startsWith("install success, enabled modules: [") && log.contains("rum"));
    }

    @Test
    public void theSdksOwnRequestsReachRumAndAFailedOneRaisesAnAlarm() throws Exception {
        installed("sandbox");
        // A path the backend doesn't serve answers 404, which the SDK reports both as a failed
        // monitoring record and as an alarm event.
        String url = rum.host.backend.baseUrl() + "/nowhere";
        Map<String, String> params = new HashMap<>();
        params.put("service_name", "probe_request");
        UrlRequestUtils.sendRequest(5, url, params, null);
        // The request and the two events it triggers are asynchronous; this wait lets them reach
        // the collector.
        rum.host.idle(1500);

        JSONObject monitoring = rum.last("service_monitorin", "http_url", url).getJSONObject("properties");
        assertEquals("probe_request", monitoring.getString("service_name"));
        assertEquals("failure", monitoring.getString("http_status"));
        assertEquals(404, monitoring.getInt("request_status_code"));
        JSONObject alarm = rum.last("cg__server_failure_event", "cg__service_name", "probe_request").getJSONObject("properties");
        // The alarm carries the status code as a string, while the monitoring record has it as a
        // number.
        assertEquals("404", alarm.getString("cg__error_code"));
        assertEquals("probe_request", alarm.getString("cg__service_name"));
        assertEquals("sandbox", alarm.getString("cg__environment"));
    }

    @Test
    public void inProductionOnlyListedLogLevelsAndMAreSent() throws Exception {
        installed("production");
        // Five levels are logged straight to the rum log type, each tagged CGRumTest so the SDK's
        // own log lines can be told apart.
        for (CGLog.LogLevel level : new CGLog.LogLevel[]{CGLog.LogLevel.d, CGLog.LogLevel.e, CGLog.LogLevel.m, CGLog.LogLevel.w, CGLog.LogLevel.v}) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGRumTest", "rum").logType(CGLog.LogType.rum)
                    .logLevel(level).logs("level " + level).build());
        }
        rum.host.play("CGRumWrapper.trackEvent level_start");

        List<String> levels = rum.posted().stream().filter(e -> e.optString("event").equals("server_log")
                        && e.optJSONObject("properties").optString("call_stack_symbols").equals("CGRumTest"))
                .map(e -> e.optJSONObject("properties").optString("log_level")).collect(Collectors.toList());
        // config_set "rum".log_levels is ["e", "w"]; m always passes
        assertEquals(Arrays.asList("e", "m", "w"), levels);
        // events without a log level are not filtered
        assertNotNull(rum.last("level_start", null, null));
    }
}
