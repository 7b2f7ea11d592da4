/*
 * Sends form-encoded parameters through Volley and parses the reply as a JSONObject. A
 * service-monitoring log goes to CGRumProxy for each result except the timestamp URL. Each
 * constructor adds game_version, domain and sdk_version to a non-null params map, copies the
 * shared request headers and sets a retry policy. Volley calls getBody to encode parameters.
 * parseNetworkResponse stores the network time, logs and parses the body, and deliverResponse adds
 * that time for the listener. Network errors and parse errors both end in
 * sendFailureServiceMonitoring, and these logs leave the target user id empty.
 */
package com.caltanix.sdk.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import app.netconfig.RemoteUrlConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CGJsonRequest extends Request<JSONObject> implements Proguard {
	private Response.Listener<JSONObject> listener;
	private Map<String, String> parameters;
	private Map<String, String> headers;
	/**
	 * Key that deliverResponse uses for the network time; it is written only when the time is
	 * above zero.
	 */
	public static final String NETWORK_TIME_MS = "network_time_ms";

	/**
	 * Set in parseNetworkResponse and read by deliverResponse and by both log paths; it stays 0 if
	 * no response was parsed.
	 */
	private long netWorkTimeMs = 0;

	/**
	 * Construction time, so the logged request timestamp also covers any wait in the queue.
	 */
	private long requestStartTs = 0;
	/**
	 * Module and extraData copied into monitoring logs when set before the request runs; null
	 * means no module fields.
	 */
	private NetworkExtendedParams networkExtendedParameters;

	
	/**
	 * POST constructor with a 10 s first attempt and a 20 s single retry, because the 1.0 backoff
	 * doubles the timeout.
	 */
	public CGJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		requestStartTs = System.currentTimeMillis();
		listener = reponseListener;
		if (params != null) {
			// Same reference as params, so the caller's map is changed in place and keeps the
			// added keys.
			final Map<String,String> paramsNew = params;
			String versionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
			// Uses 0.0.1 when the version name is empty or LibStringUtil.isMoreDigitVersion
			// rejects it.
			if(TextUtils.isEmpty(versionName) || !LibStringUtil.isMoreDigitVersion(versionName)){
				versionName = "0.0.1";
			}
			if (null != paramsNew) paramsNew.put("game_version", versionName);
			paramsNew.put("domain", "funsdk");
			paramsNew.put("sdk_version", ContextConstantUtils.getSdkVersion());

			parameters = paramsNew;
		}
		headers = new HashMap<String, String>();
		HashMap<String, String> header =ContextConstantUtils.getRequestHeader();
		if ( null != header && header.size() >0 ) {
			headers.putAll(header);
		}


		setRetryPolicy(new DefaultRetryPolicy(10*1000, 1, 1.0f));
	}

	
	/**
	 * The caller chooses the method; everything else is prepared like the POST constructors.
	 */
	public CGJsonRequest(int method, String url, Map<String, String> params,
						Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		requestStartTs = System.currentTimeMillis();
		listener = responseListener;
		if (params != null) {
			final Map<String,String> paramsNew = params;
			String versionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
			if(TextUtils.isEmpty(versionName) || !LibStringUtil.isMoreDigitVersion(versionName)){
				versionName = "0.0.1";
			}
			if (null != paramsNew) paramsNew.put("game_version", versionName);
			paramsNew.put("domain", "funsdk");
			paramsNew.put("sdk_version", ContextConstantUtils.getSdkVersion());

			parameters = paramsNew;
		}
		headers = new HashMap<>();
		HashMap<String, String> header = ContextConstantUtils.getRequestHeader();
		if ( null != header && header.size() >0 ) {
			headers.putAll(header);
		}

		// 20 s for the first attempt, then 40 s for the one retry.
		setRetryPolicy(new DefaultRetryPolicy(10 * 1000*2, 1, 1.0f));
	}


	/**
	 * Caller-set timeout; for example, 5000 gives 5 s, then 10 s on the single retry.
	 */
	public CGJsonRequest(String url, int timeoutMs, Map<String, String> params,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		requestStartTs = System.currentTimeMillis();
		listener = responseListener;
		if (params != null) {
			final Map<String,String> paramsNew = params;
			String versionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
			if(TextUtils.isEmpty(versionName) || !LibStringUtil.isMoreDigitVersion(versionName)){
				versionName = "0.0.1";
			}
			if (null != paramsNew) paramsNew.put("game_version", versionName);
			paramsNew.put("domain", "funsdk");
			paramsNew.put("sdk_version", ContextConstantUtils.getSdkVersion());

			parameters = paramsNew;
		}
		headers = new HashMap<>();
		HashMap<String, String> header =ContextConstantUtils.getRequestHeader();
		if ( null != header && header.size() >0 ) {
			headers.putAll(header);
		}


		setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0f));
	}


	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return parameters;
	}
	
	/**
	 * parseNetworkResponse has already stored the time. If put fails, the listener still gets the
	 * response, without the time field.
	 */
	@Override
	protected void deliverResponse(JSONObject response) {
		try {
			if (netWorkTimeMs > 0){
				response.put(NETWORK_TIME_MS, netWorkTimeMs);
			}
			listener.onResponse(response);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onResponse(response);
		}
	}
	
	/**
	 * Joins key=value pairs with & and URL-encodes each side as UTF-8. For example, key "a b" with
	 * value "1&2" gives a+b=1%262. Pair order follows the map's iteration order, and null
	 * parameters give an empty body.
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {
        
		StringBuilder encodedParams = new StringBuilder();
		try {
			if (parameters != null) for (Map.Entry<String, String> entry : parameters.entrySet()) {
				// Adds a separator only before the second and later pairs, so the body never
				// starts or ends with &.
				if (encodedParams.length() > 0) {
					encodedParams.append('&');
				}
				encodedParams.append(URLEncoder.encode(entry.getKey(),
						"UTF-8"));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
            // The full encoded body is written to the debug log before it is returned.
            LogUtil.terminal(LogUtil.LogType.d,null, CGJsonRequest.class.getSimpleName(), String.format("report getBody:%s",encodedParams.toString()));
			return encodedParams.toString().getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Volley routes transport and HTTP errors here; a failure log is sent before the default
	 * handling passes the error on.
	 */
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		volleyError.printStackTrace();
		sendFailureServiceMonitoring(volleyError);
		return super.parseNetworkError(volleyError);
	}

	private String getServiceName() throws AuthFailureError {
		String serviceName = "";
		Map<String, String> params = getParams();

		if( null != params) {
			serviceName = params.get("service_name");
		}

		if(TextUtils.isEmpty(serviceName)){
			Uri uri = Uri.parse(this.getUrl());
			if (!TextUtils.isEmpty(uri.getPath())) {
				serviceName = uri.getPath().replaceFirst("/", "");
			}
		}

		return serviceName;
	}

	/**
	 * Exceptions from building or sending the log are caught and printed, so reporting cannot
	 * replace the original error.
	 */
	private void sendFailureServiceMonitoring(Exception e) {
		try {
			// Request size is the length of the params as JSON text; for example, {"a":"1"} gives
			// 9.
			JSONObject jsonObject = new JSONObject(getParams());

			int errorCode=0;
			// Uses the HTTP status when a response is attached, and the CGError code for a
			// NoConnectionError without one. Other cases, such as a JSONException from parsing,
			// stay at 0.
			if(e instanceof VolleyError && null != ((VolleyError) e).networkResponse) {
				errorCode = ((VolleyError) e).networkResponse.statusCode;
			} else if (e instanceof NoConnectionError){
				errorCode = CGError.FailedToConnectToAccountServer.getErrCode();

			}




			CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
					.setServiceName(getServiceName())
					.setRequestStatusCode(errorCode)
					.setHttpUrl(this.getUrl())
					.setHttpStatus("failure")
					.setHttpLatency((int)netWorkTimeMs)
					.setRequestSize(jsonObject.toString().length())
					.setResponseSize(0)
					.setTargetUserId("")
					.setRequestId(DeviceUtils.createUuid())
					.setGameserverId("sdk")
					.setRequestTs(requestStartTs)
					.setReceivedTs(System.currentTimeMillis())
					.setResponseData(String.format("parseNetworkError data:%s", e.toString()))
					.errorCode(errorCode);

			if(null != this.networkExtendedParameters) {
				builder
						.setModule(networkExtendedParameters.module)
						.setSubModule(networkExtendedParameters.extraData);
			}

			CGServiceMonitoringLog log =builder.build();
			CGRumProxy.getInstance().traceServiceMonitoring(log);


		} catch (Exception es){
			es.printStackTrace();
		}
	}

	/**
	 * Stores the network time, sends a log unless this is the timestamp URL, then parses the body
	 * with the charset from the response headers.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			netWorkTimeMs = response.networkTimeMs;
			String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			String urlStr = this.getUrl();


			// The timestamp URL skips monitoring, and an empty body is logged as the text null.
			// Parsing still happens below.
			if (RemoteUrlConfig.isCurrentTimestampUrl(urlStr)) {
				// no service monitoring for this url, only log the raw response
				String reportStr = TextUtils.isEmpty(jsonStr)?"null":jsonStr;
				LogUtil.terminal(LogUtil.LogType.d, null, CGJsonRequest.class.getSimpleName(), String.format("report original data:%s",reportStr));
			} else {

				//add log
				try {
					JSONObject jsonObject = getParams() != null ? new JSONObject(getParams()) : new JSONObject();


					// Only 200 and 304 count as success; any other status, including 201, is
					// logged as failure.
					String statusStr = response.statusCode == HttpsURLConnection.HTTP_OK || response.statusCode == HttpsURLConnection.HTTP_NOT_MODIFIED ? "success" : "failure";


					CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
							.setServiceName(getServiceName())
							.setRequestStatusCode(response.statusCode)
							.setHttpUrl(this.getUrl())
							.setHttpStatus(statusStr)
							.setHttpLatency((int)netWorkTimeMs)
							.setRequestSize(jsonObject.toString().length())
							.setResponseSize(jsonStr.length())
							.setTargetUserId("")
							.setRequestId(DeviceUtils.createUuid())
							.setGameserverId("sdk")
							.setRequestTs(requestStartTs)
							.setReceivedTs(System.currentTimeMillis())
							.setResponseData(jsonStr);

					if(null != this.networkExtendedParameters) {
						builder
								.setModule(networkExtendedParameters.module)
								.setSubModule(networkExtendedParameters.extraData);
					}

					// The code goes into the log only when it is below 200 and not 1, or is 300 or
					// above but not 304. So 1, 200 and 304 add nothing, while 0, 404 and 500 are
					// added.
					int errorCode = ErrorCodeParser.parseErrorCodeFromString(jsonStr,response.statusCode);
					if (errorCode != 1 && errorCode < HttpsURLConnection.HTTP_OK || errorCode >= HttpsURLConnection.HTTP_MULT_CHOICE && errorCode != HttpsURLConnection.HTTP_NOT_MODIFIED) {
						builder.errorCode(errorCode);
					}




					CGServiceMonitoringLog log =builder.build();
					CGRumProxy.getInstance().traceServiceMonitoring(log);



				} catch (AuthFailureError authFailureError) {
					authFailureError.printStackTrace();
				}
			}

			// A body that is not a JSON object throws here after the log above was sent, so the
			// catch also sends a failure log with code 0.
			return Response.success(new JSONObject(jsonStr), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException |JSONException e) {
			e.printStackTrace();
			sendFailureServiceMonitoring(e);

			return Response.error(new ParseError(e));
		}
	}
	
	/**
	 * Adds or replaces the Authorization header that getHeaders returns when the request is sent.
	 */
	public void setAuth(String header) {
		headers.put("Authorization", header);
	}

	/**
	 * Must be called before the request runs for the module fields to appear in its logs.
	 */
	public void setNetworkExtendedParameters(NetworkExtendedParams networkExtendedParameters) {
		this.networkExtendedParameters = networkExtendedParameters;
	}
}
