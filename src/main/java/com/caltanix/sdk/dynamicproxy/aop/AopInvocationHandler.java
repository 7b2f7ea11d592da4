/*
 * Wraps an object in a java.lang.reflect.Proxy that forwards every interface call to it, and logs
 * calls whose interface method carries CGApiAnnotation. For an annotated method, a runnable posted
 * to the main looper turns the arguments into a JSON object keyed param(0), param(1) and so on. It
 * writes that JSON to the terminal log, adds a RUM copy when the annotation asks for one, and
 * passes it to VerificationUtils. The real call runs at once on the caller's thread without
 * waiting for that runnable, and its duration in milliseconds is logged after it returns.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AopInvocationHandler implements InvocationHandler {
    private Object target;
    /**
     * Bound to the main looper in the constructor, so argument logging always runs on the main
     * thread, whatever thread makes the call.
     */
    private Handler handler;
    private AopInvocationHandler(Object target) {
        this.target = target;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the interfaces declared directly by the target's own class are proxied, as
     * Class.getInterfaces returns, so the result must be used through one of them; a null target
     * throws at getClass.
     */
    public static <T extends Object> T newInstance(T target) {
        Class c = target.getClass();
        return (T) Proxy.newProxyInstance(c.getClassLoader(), c.getInterfaces(), new AopInvocationHandler(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // The Method given here is the interface method, so the annotation is only found when it
        // is declared on the interface, not on the target's implementation.
        CGApiAnnotation annotation = method.getAnnotation(CGApiAnnotation.class);
        if (annotation != null) {
            // The runnable reads args later on the main thread, so mutable arguments are logged as
            // they are when it runs, which may be after the target call has changed them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                            .logLevel(CGLog.LogLevel.d)
                            .methodName(method.getName())
                            .logs(String.format("ApiAnnotation clazz: %s", method.getName()))
                            .build());
                    JSONObject params = new JSONObject();
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            try {
                                // A null element throws here; the outer catch prints the trace and
                                // that index is left out of params.
                                Class<?> arg = args[i].getClass();
                                if (args[i] instanceof String
                                        || args[i] instanceof Long
                                        || args[i] instanceof Integer
                                        || args[i] instanceof Boolean
                                        || args[i] instanceof Float
                                        || args[i] instanceof Enum<?>) {
                                    // Simple values are stored as strings, e.g. Integer 5 at index
                                    // 1 gives "param(1)": "5".
                                    params.put(String.format("param(%d)", i), args[i].toString());
                                } else if (args[i] instanceof List) {
                                    JSONArray json = new JSONArray((List) args[i]);
                                    params.put(String.format("param(%d)", i), json);
                                } else {
                                    String methodName = "toString";
                                    // Picks a no-argument method by exact runtime class name, so a
                                    // subclass of a listed type goes to default; the method's
                                    // String result becomes the value.
                                    switch (arg.getName()) {
                                        case "com.caltanix.sdk.CGSettings":
                                            methodName = "toJsonString";
                                            break;

                                        case "com.caltanix.sdk.account.CGAccountType":
                                            methodName = "getSocialType";
                                            break;

                                        case "com.caltanix.sdk.internal.UserInfo":
                                        case "com.caltanix.sdk.CGSdk$CGLanguage":
                                        case "org.json.JSONObject":
                                            break;

                                        case "com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper$SetUserType":
                                        case "com.caltanix.sdk.advertising.CGAdvertising$CGAdvertisingType":
                                            methodName = "name";
                                            break;

                                        case "java.lang.String":
                                            params.put(String.format("param(%d)", i), args[i].toString());
                                            methodName = null;
                                            break;

                                        // Having no break, default falls into the HashMap case,
                                        // and the null methodName then skips the reflective call
                                        // below.
                                        default:
                                            // unknown types only record their class name
                                            methodName = null;
                                        case "java.util.HashMap":
                                            params.put(String.format("param(%d)", i), arg.getName());
                                            break;
                                    }
                                    // UserInfo, CGLanguage and JSONObject reach this with the
                                    // initial toString.
                                    if (!TextUtils.isEmpty(methodName)) {
                                        try {
                                            Method m = args[i].getClass().getMethod(methodName);
                                            if (m != null) {
                                                // The result is cast to String; a missing method, a
                                                // thrown exception or a non-String result is caught
                                                // below and that index is left out.
                                                String methodRet = (String) m.invoke(args[i]);
                                                params.put(String.format("param(%d)", i), methodRet);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                            .logLevel(CGLog.LogLevel.d)
                            .methodName(method.getName())
                            .logs(String.format("ApiAnnotation method:%s ,params: %s", method.getName(), params.toString()))
                            .build());
                    // The RUM copy is written only when the annotation's needRumReport is true.
                    if (annotation.needRumReport()) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName(method.getName())
                                .logs(String.format("method:%s ,params: %s", method.getName(), params.toString()))
                                .build());
                    }
                    VerificationUtils.FunctionSendToPc(method.getName(), params.toString(), 0);
                }
            });

        }
        // Timing covers only the reflective call to the target, not the posted logging.
        long startTime = System.currentTimeMillis();
        // Exceptions from the target are unwrapped from InvocationTargetException and rethrown,
        // and then no duration log is written.
        Object o;
        try {
            o = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        long endTime = System.currentTimeMillis();

       CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        // Written for every proxied method, annotated or not, under the fixed tag
        // AopInvocationHandler and module base; a call taking 12 ms logs its name with 12ms.
        LogUtil.terminal(new CGNormalReportLog.Builder("AopInvocationHandler", "base")
                .logLevel(logLevel).methodName(method.getName())
                .logs("ApiAnnotation " + method.getName() + " 方法耗时：" + (endTime - startTime) +
                        "ms").build());
        return o;
    }
}
