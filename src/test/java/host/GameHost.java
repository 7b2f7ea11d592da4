package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import backend.AppUpdateRoutes;
import backend.BackendStandIn;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.caltanix.sdk.caffeine.fcm.CGTramolineActivity;
import com.caltanix.sdk.caffeine.fcm.DDFirebaseMessagingService;
import com.caltanix.sdk.zxing.client.android.QRCodeScanner;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command: plays the game's part under Robolectric. The application starts from the
 * manifest, the launch activity is created, and then a calls file is read, one call a line: a
 * wrapper's static method and its arguments, as Unity's AndroidJavaClass.CallStatic makes it. A
 * parameter of a game-side callback interface gets an object that prints every message it
 * receives. "wait MS" lets background work finish; "#" starts a comment. -Dlog prints the SDK's log.
 * "push {data}", "background", "foreground" and "tap" play the system's part in push notifications.
 * "screenshot FILE.png" saves what the showing dialog or the top activity draws; "bridge HANDLER
 * [DATA]" is the page in its web view calling the SDK's bridge handler HANDLER.
 * "bridge-sent" prints the SDK's last message to the page; "bridge-answer DATA" is the page
 * answering it.
 * <p>
 * Run: mvn -q test -Dtest=GameHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=examples/start.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {

    static final String[] WRAPPER_PACKAGES = {
            "com.caltanix.sdk.unity3d.core.", "com.caltanix.sdk.unity3d.", "com.caltanix.sdk.unity3d.advertising.",
            "com.caltanix.sdk.unity3d.config.", "com.caltanix.sdk.unity3d.dynamiclink.", "com.caltanix.sdk.unity3d.payment.",
    };

    public BackendStandIn backend;
    public ActivityController<DDUnityLaunchActivity> launch;
    private Dialog shownDialog;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give a calls file: -Dcalls=examples/start.txt");
        }
        start();
        try {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                play(line);
            }
        } finally {
            backend.stop();
        }
    }

    /** The SDK's install state and modules live in statics, which outlive a Robolectric test: a fresh process has none. */
    public static void resetSdk() throws Exception {
        for (String name : new String[]{"sdkInstalled", "installing"}) {
            java.lang.reflect.Field field = com.caltanix.sdk.CGSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        com.caltanix.sdk.CGDataControl.getEnabledModules().clear();
        com.caltanix.sdk.CGDataControl.getPendingModules().clear();
    }

    /** Starts the backend stand-in where the app's settings point, and the launch activity. */
    public void start() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        // a device has an Android id; Robolectric's has none until one is set
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e8c3a9b7f0246");
        // and a battery (the system's sticky broadcast), memory and a data partition
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 4 << 20, 4 << 20);
        // and a network with internet access (Robolectric's active network has no capabilities)
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        int port = Uri.parse(new JSONObject(resource(app, "constants")).optString("fpcsDomainUrl")).getPort();
        // each environment's game key, as the app's settings give them
        Map<String, Map<String, String>> keys = new HashMap<>();
        String gameId = resource(app, "secret_android_game");
        for (String environment : new String[]{"sandbox", "production"}) {
            keys.put(environment, Collections.singletonMap(gameId, resource(app, "secret_android_" + environment)));
        }
        backend = new BackendStandIn(port, keys).start();
        // the installed game is signed with the release key, as its updates are; Robolectric's
        // package manager reports no signature for the app under test
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature(AppUpdateRoutes.releaseCertificate().getEncoded())};
        // and a browser, which opens https links (store pages included)
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        Robolectric.setupContentProvider(calendarprovider.CalendarProviderStandIn.class, android.provider.CalendarContract.AUTHORITY);
        // a fresh process: FileProvider caches its roots, which name an earlier test's data directory
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // and the network client's start (the gateway's key is fetched again)
        java.lang.reflect.Field state = com.caltanix.sdk.network.client.NetworkClient.class.getDeclaredField("bootstrapState");
        java.lang.reflect.Field bootstrapped = com.caltanix.sdk.network.client.NetworkClient.class.getDeclaredField("bootstrapped");
        state.setAccessible(true);
        bootstrapped.setAccessible(true);
        java.util.concurrent.atomic.AtomicReference<Object> started = (java.util.concurrent.atomic.AtomicReference<Object>) state.get(com.caltanix.sdk.network.client.NetworkClient.getInstance());
        started.set(Enum.valueOf((Class) started.get().getClass(), "NOT_STARTED"));
        ((java.util.concurrent.atomic.AtomicBoolean) bootstrapped.get(com.caltanix.sdk.network.client.NetworkClient.getInstance())).set(false);
        launch = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        idle(200);
    }

    /** Presses the view named VIEW_ID_NAME (android:NAME for Android's own) in the showing dialog, else in the top activity. */
    private void click(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = (top != null ? top.get() : launch.get()).findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " to click");
        }
        System.out.println("[android] click " + idName + (view.performClick() ? "" : " (no listener)"));
    }

    /** Plays one line of a calls file; returns what the call returned. */
    public Object play(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        // $FILES is the app's files directory (where a Unity game keeps what it writes)
        line = line.replace("$FILES", RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        // $EXTERNAL_FILES its external files directory (a Unity game's persistent data path)
        line = line.replace("$EXTERNAL_FILES", RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath());
        // $MESSAGE(NAME) is the message of the last NAME callback received, as the game hands it back
        java.util.regex.Matcher handed = java.util.regex.Pattern.compile("\\$MESSAGE\\((\\w+)\\)").matcher(line);
        while (handed.find()) {
            line = line.replace(handed.group(), lastMessage(handed.group(1)));
        }
        List<String> words = split(line);
        System.out.println("> " + line);
        if (words.get(0).equals("copy")) {
            // the game writes a file (a screenshot, say): SRC copied to DEST
            File dest = new File(words.get(2));
            dest.getParentFile().mkdirs();
            Files.copy(Paths.get(words.get(1)), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return null;
        }
        if (words.get(0).equals("wait")) {
            idle(Long.parseLong(words.get(1)));
            return null;
        }
        if (words.get(0).equals("result")) {
            answerActivity(Integer.parseInt(words.get(1)), words.size() > 2 ? new File(words.get(2)) : null);
            idle(300);
            return null;
        }
        if (words.get(0).equals("open")) {
            // a link opens the running game: Android pauses the launch activity, hands it the
            // VIEW intent and resumes it
            Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(words.get(1)));
            launch.pause().newIntent(link).resume();
            idle(300);
            return null;
        }
        if (words.get(0).equals("page")) {
            // the page in the top activity's web view goes to URL, as its JavaScript does: the
            // web view's client hears the navigation start
            android.webkit.WebView web = findWebView(top.get().getWindow().getDecorView());
            shadowOf(web).getWebViewClient().onPageStarted(web, words.get(1), null);
            idle(800);
            closeFinishedActivity();
            return null;
        }
        if (words.get(0).equals("pagefail")) {
            // the page in the top activity's web view cannot be loaded (no connection): its web
            // view client hears the error
            android.webkit.WebView web = findWebView(top.get().getWindow().getDecorView());
            shadowOf(web).getWebViewClient().onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP,
                    "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
            System.out.println("[android] page failed to load " + shadowOf(web).getLastLoadedUrl());
            idle(300);
            return null;
        }
        if (words.get(0).equals("back")) {
            // the user presses back in the top activity
            top.get().onBackPressed();
            idle(300);
            closeFinishedActivity();
            return null;
        }
        if (words.get(0).equals("thermal")) {
            // the system reports a new thermal status (PowerManager.THERMAL_STATUS_*) to its listeners
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setCurrentThermalStatus(Integer.parseInt(words.get(1)));
            idle(300);
            return null;
        }
        if (words.get(0).equals("click")) {
            click(words.get(1));
            idle(300);
            showStarted();
            closeFinishedActivity();
            return null;
        }
        if (words.get(0).equals("permission")) {
            answerPermissions(words.get(1).equals("grant"));
            idle(300);
            return null;
        }
        if (words.get(0).equals("push")) {
            deliverPush(new JSONObject(words.get(1)));
            idle(300);
            return null;
        }
        if (words.get(0).equals("background") || words.get(0).equals("foreground")) {
            // the user leaves the game (home) or comes back to it
            launch = words.get(0).equals("background") ? launch.pause().stop() : launch.restart().resume();
            idle(300);
            return null;
        }
        if (words.get(0).equals("camera")) {
            // the camera of the showing QR code scanner takes a picture (FILE)
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean found = dialog instanceof QRCodeScanner && ((QRCodeScanner) dialog).onCameraFrame(words.get(1));
            System.out.println("[android] camera frame " + words.get(1) + (found ? ": QR code read" : ": no QR code read"));
            idle(1000);
            return null;
        }
        if (words.get(0).equals("bridge")) {
            return bridgeMessage(words.get(1), words.size() > 2 ? words.get(2) : null);
        }
        if (words.get(0).equals("bridge-sent") || words.get(0).equals("bridge-answer")) {
            bridgeSent(words.size() > 1 ? words.get(1) : null);
            return null;
        }
        if (words.get(0).equals("screenshot")) {
            screenshot(new File(words.get(1)));
            return null;
        }
        if (words.get(0).equals("tap")) {
            tapNotification();
            idle(1500);
            printStarted();
            return null;
        }
        String target = words.get(0);
        int dot = target.lastIndexOf('.');
        Class<?> wrapper = wrapperClass(target.substring(0, dot));
        List<String> args = words.subList(1, words.size());
        Object result = null;
        Throwable failure = null;
        Method method = find(wrapper, target.substring(dot + 1), args);
        // Unity calls through JNI, which does not check Java access (a wrapper class may be
        // package-private).
        method.setAccessible(true);
        try {
            result = method.invoke(null, convert(method.getParameterTypes(), args));
        } catch (java.lang.reflect.InvocationTargetException e) {
            failure = e.getCause();
        }
        if (failure != null) {
            System.out.println("< threw " + failure);
        } else if (method.getReturnType() != void.class) {
            System.out.println("< " + result);
        }
        idle(300);
        showStarted();
        closeFinishedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("[android] showing a dialog");
        }
        return failure != null ? failure : result;
    }

    /**
     * "result CODE [FILE]": the activity the launch activity started last for a result answers with
     * CODE (-1 OK, 0 canceled) and FILE's Uri as its data; a camera-like request (EXTRA_OUTPUT)
     * gets FILE written to its output first, as a camera app does.
     */
    void answerActivity(int resultCode, File file) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(launch.get()).getNextStartedActivityForResult();
        Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (output != null && file != null && resultCode == Activity.RESULT_OK) {
            try (OutputStream out = launch.get().getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        System.out.println("[android] " + started.intent.getAction() + " (request " + started.requestCode + ") -> " + resultCode + (data == null ? "" : " " + data.getData()));
        shadowOf(launch.get()).receiveResult(started.intent, resultCode, data);
    }

    /**
     * "permission grant|deny": the user answers the launch activity's last permission request; the
     * answer comes back as Android delivers it (dispatchActivityResult with the permission extras).
     */
    void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(launch.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("[android] " + (grant ? "granted " : "denied ") + Arrays.toString(request.requestedPermissions) + " (request " + request.requestCode + ")");
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, launch.get(), "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permission"));
    }

    /**
     * "push {data}": Firebase hands a data message (its keys and string values) to the app's
     * messaging service, on a worker thread as the system does; prints what it posted.
     */
    void deliverPush(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", "fcm-sender-1234");
        for (String key : data.keySet()) {
            bundle.putString(key, data.getString(key));
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        DDFirebaseMessagingService service = Robolectric.setupService(DDFirebaseMessagingService.class);
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        delivery.start();
        while (delivery.isAlive()) {
            idle(50);
        }
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (!before.contains(posted)) {
                lastNotification = posted;
                System.out.println("[android] notification posted on channel " + posted.getChannelId() + (posted.contentView == null
                        ? ", standard: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                        : ", layout " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(posted.contentView.getLayoutId())));
            }
        }
    }

    /**
     * "bridge HANDLER [DATA]": the page's script (assets/WebViewJavascriptBridge.js) in the showing
     * dialog's or the top activity's web view calls the SDK's handler HANDLER, as the script does:
     * it loads yy://__QUEUE_MESSAGE__/, and when the web view asks for the queue it hands the message
     * back as yy://return/_fetchQueue/[…]; both go through the web view's client. Prints what the SDK
     * sends the page ([page] …) and returns the handler's answer. The browser engine is a host: the first message finishes the page's
     * load (the page fetched, the client hears it start and finish), as a browser would have done.
     */
    String bridgeMessage(String handler, String data) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top != null ? top.get() : launch.get();
        android.webkit.WebView web = findWebView(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web view is showing");
        }
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (web != loadedWebView) {
            loadedWebView = web;
            String page = shadowOf(web).getLastLoadedUrl();
            if (page != null && page.startsWith("http")) {
                // the engine fetches the page (it runs none of it)
                java.net.HttpURLConnection fetch = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
                System.out.println("[android] page fetched " + page + ": " + fetch.getResponseCode() + ", " + fetch.getInputStream().readAllBytes().length + " bytes");
            }
            client.onPageStarted(web, page, null);
            client.onPageFinished(web, page);
            System.out.println("[android] page loaded " + page);
            idle(300);
        }
        String callbackId = "cb_" + (++pageCallbacks) + "_" + handler;
        JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", callbackId);
        if (data != null) {
            message.put("data", data);
        }
        String seen = shadowOf(web).getLastLoadedUrl();
        client.shouldOverrideUrlLoading(web, "yy://__QUEUE_MESSAGE__/");
        System.out.println("[android] page asked for its queue: " + shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "yy://return/_fetchQueue/" + java.net.URLEncoder.encode(new org.json.JSONArray().put(message).toString(), "UTF-8"));
        String prefix = "javascript:" + jsbridge.BridgeConstants.bridgeName + "._handleMessageFromNative('";
        String answer = null;
        boolean answered = false;
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < 10000 && !(answered && System.currentTimeMillis() - quietSince > 300)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            String loaded = shadowOf(web).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(seen) && loaded.startsWith(prefix)) {
                seen = loaded;
                JSONObject sent = new JSONObject(loaded.substring(prefix.length(), loaded.length() - "');".length())
                        .replace("\\'", "'").replace("\\\\", "\\"));
                if (callbackId.equals(sent.optString("responseId"))) {
                    answered = true;
                    answer = sent.optString("responseData");
                    System.out.println("[page] " + handler + " answered: " + answer);
                } else {
                    System.out.println("[page] SDK sent " + sent);
                }
            }
            Thread.sleep(10);
        }
        if (!answered) {
            System.out.println("[page] " + handler + ": no answer");
        }
        return answer;
    }

    /**
     * "bridge-sent": prints the SDK's last message to the page in the showing web view;
     * "bridge-answer DATA": prints it, and the page's script answers it with DATA (through the
     * queue, as the script answers a native call).
     */
    void bridgeSent(String answer) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top != null ? top.get() : launch.get();
        android.webkit.WebView web = findWebView(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
        String prefix = "javascript:" + jsbridge.BridgeConstants.bridgeName + "._handleMessageFromNative('";
        String loaded = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (loaded == null || !loaded.startsWith(prefix)) {
            System.out.println("[page] the SDK sent nothing");
            return;
        }
        JSONObject sent = new JSONObject(loaded.substring(prefix.length(), loaded.length() - "');".length())
                .replace("\\'", "'").replace("\\\\", "\\"));
        System.out.println("[page] SDK sent " + sent);
        if (answer != null) {
            JSONObject message = new JSONObject().put("responseId", sent.getString("callbackId")).put("responseData", answer);
            android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
            client.shouldOverrideUrlLoading(web, "yy://__QUEUE_MESSAGE__/");
            client.shouldOverrideUrlLoading(web, "yy://return/_fetchQueue/" + java.net.URLEncoder.encode(new org.json.JSONArray().put(message).toString(), "UTF-8"));
            idle(300);
        }
    }

    private android.webkit.WebView loadedWebView;
    private int pageCallbacks;

    /** "screenshot FILE.png": saves what the showing dialog, else the top activity, draws. */
    void screenshot(File file) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top != null ? top.get() : launch.get();
        android.view.View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            view.measure(android.view.View.MeasureSpec.makeMeasureSpec(screen.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(screen.heightPixels, android.view.View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[android] screenshot " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + (dialog != null && dialog.isShowing() ? ", the showing dialog)" : ", " + activity.getClass().getSimpleName() + ")"));
    }

    /** "tap": the user taps the notification the latest push posted; Android starts what its content intent names. */
    void tapNotification() {
        Intent intent = shadowOf(lastNotification.contentIntent).getSavedIntent();
        System.out.println("[android] tapped, starting " + intent.getComponent().getShortClassName());
        Robolectric.buildActivity(CGTramolineActivity.class, intent).create();
    }

    private Notification lastNotification;

    /** Prints each activity started since, and shows the app's own. */
    private void showStarted() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null; ) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("[android] started " + started);
            showOwnActivity(started);
        }
    }

    void printStarted() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null; ) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("[android] started " + started);
        }
    }

    /** Runs the main looper until it has been quiet for quietMs (background answers arrive on it). */
    /** The app's own activity that the game's activity started and Android shows over it, or null. */
    public ActivityController<? extends Activity> top;

    /** An activity of the app itself (declared in its manifest) is created and shown. */
    private void showOwnActivity(Intent started) {
        if (started.getComponent() == null || !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            if (type == launch.get().getClass()) {
                return;
            }
            launch.pause();
            top = Robolectric.buildActivity(type, started).setup();
            System.out.println("[android] showing " + type.getSimpleName());
            idle(300);
        } catch (ClassNotFoundException e) {
            // not an activity of this app
        }
    }

    /** The top activity that finished is destroyed and the game's activity comes back. */
    private void closeFinishedActivity() {
        if (top != null && top.get().isFinishing()) {
            System.out.println("[android] closed " + top.get().getClass().getSimpleName());
            top.pause().stop().destroy();
            top = null;
            launch.resume();
            idle(300);
        }
    }

    private static android.webkit.WebView findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void idle(long quietMs) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Class<?> wrapperClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String pkg : WRAPPER_PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    static Method find(Class<?> wrapper, String name, List<String> args) throws NoSuchMethodException {
        for (Method m : wrapper.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
                try {
                    convert(m.getParameterTypes(), args);
                    return m;
                } catch (RuntimeException ignored) {
                    // another overload may take these arguments
                }
            }
        }
        throw new NoSuchMethodException(wrapper.getSimpleName() + "." + name + " taking " + args);
    }

    /** A game-side callback interface takes no word of the line: it gets a printing object. */
    static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInterface()) {
                values[i] = gameCallback(types[i]);
            } else if (next < args.size()) {
                values[i] = convert(types[i], args.get(next++));
            } else {
                throw new IllegalArgumentException("too few arguments");
            }
        }
        if (next != args.size()) {
            throw new IllegalArgumentException("too many arguments");
        }
        return values;
    }

    static Object convert(Class<?> type, String arg) {
        if (type == String.class) return arg.equals("null") ? null : arg;
        if (type == int.class || type == Integer.class) return Integer.parseInt(arg);
        if (type == long.class || type == Long.class) return Long.parseLong(arg);
        if (type == float.class || type == Float.class) return Float.parseFloat(arg);
        if (type == double.class || type == Double.class) return Double.parseDouble(arg);
        if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) throw new IllegalArgumentException(arg);
            return Boolean.parseBoolean(arg);
        }
        throw new IllegalArgumentException("cannot pass " + arg + " as " + type.getSimpleName());
    }

    /** The game's side of a callback interface: prints each message it receives. */
    static Object gameCallback(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            String message = a == null ? "" : String.join(", ", Arrays.stream(a).map(String::valueOf).toArray(String[]::new));
            System.out.println("[game] " + method.getName() + ": " + message);
            RECEIVED.add(message);
            return null;
        });
    }

    /** Every message any game-side callback received in this process. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private static String lastMessage(String name) throws Exception {
        synchronized (RECEIVED) {
            for (int i = RECEIVED.size() - 1; i >= 0; i--) {
                String message = RECEIVED.get(i);
                JSONObject json = message.startsWith("{") ? new JSONObject(message) : null;
                if (json != null && name.equals(json.optString("callback_function_name"))) {
                    return json.optString("message");
                }
            }
        }
        throw new IllegalArgumentException("no " + name + " received");
    }

    /** Words split on blanks; "double quotes" and balanced {…} or […] JSON stay one word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder word = new StringBuilder();
            if (c == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    word.append(line.charAt(i));
                }
                i++;
            } else if (c == '{' || c == '[') {
                int depth = 0;
                boolean quoted = false;
                for (; i < line.length(); i++) {
                    char d = line.charAt(i);
                    word.append(d);
                    if (d == '"' && line.charAt(i - 1) != '\\') quoted = !quoted;
                    if (!quoted && (d == '{' || d == '[')) depth++;
                    if (!quoted && (d == '}' || d == ']') && --depth == 0) {
                        i++;
                        break;
                    }
                }
            } else {
                for (; i < line.length() && !Character.isWhitespace(line.charAt(i)); i++) word.append(line.charAt(i));
            }
            words.add(word.toString());
        }
        return words;
    }

    private static String resource(Application app, String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }
}
