/*
 * Resolves five reflective Method handles once, when the class is initialized. Each nested class
 * is loaded by name through this class's own loader, and the first entry of its declared methods
 * is kept.
 */
package app.reflect;

import java.lang.reflect.Method;

public class MethodRegistry {
    public static Method webChatActivityMethod;
    public static Method surveyActivityMethod;
    public static Method tramolineActivityMethod;
    public static Method facebookProviderMethod0321;
    public static Method facebookProviderMethod0317;
    static {
        try {
            // 加载反射类
            webChatActivityMethod = MethodRegistry.class.getClassLoader().loadClass("com.caltanix.sdk.support.helpshift.CGHSWebChatActivity$c2020060317").getDeclaredMethods()[0];
            surveyActivityMethod = MethodRegistry.class.getClassLoader().loadClass("com.caltanix.sdk.marketing.survey.SimpleFragmentActivity$c2020060317").getDeclaredMethods()[0];
            tramolineActivityMethod = MethodRegistry.class.getClassLoader().loadClass("com.caltanix.sdk.caffeine.fcm.CGTramolineActivity$c2020060317").getDeclaredMethods()[0];
            facebookProviderMethod0321 = MethodRegistry.class.getClassLoader().loadClass("com.facebook.FacebookContentProvider$c2020060321").getDeclaredMethods()[0];
            facebookProviderMethod0317 = MethodRegistry.class.getClassLoader().loadClass("com.facebook.FacebookContentProvider$c2020060317").getDeclaredMethods()[0];
        } catch (Throwable th) {
            // Any failure is rethrown unchanged, so the JVM fails class initialization with
            // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
