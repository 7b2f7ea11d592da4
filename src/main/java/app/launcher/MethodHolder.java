/*
 * Loads two nested classes through this class's own loader, once, when the class is initialized,
 * and keeps the first entry of each one's declared methods in public static fields for reflective
 * calls elsewhere. Any failure while loading propagates out of class initialization unchecked.
 */
package app.launcher;

import java.lang.reflect.Method;

public class MethodHolder {

    public static Method helpshiftMethod;
    public static Method sdkApplicationMethod;

    static {
        try {
            helpshiftMethod = MethodHolder.class.getClassLoader().loadClass("com.caltanix.sdk.support.helpshift.CGHSWebChatActivity$c2020060318").getDeclaredMethods()[0];
            sdkApplicationMethod = MethodHolder.class.getClassLoader().loadClass("com.caltanix.sdk.CGSDKApplication$c2020060317").getDeclaredMethods()[0];
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
