package hooks.reflect;

import com.caltanix.sdk.CGSDKApplication;
import com.caltanix.sdk.SafeDkApplicationHook;

import java.lang.reflect.Method;

/**
 * Holds the method that CGSDKApplication.onCreate dispatches to: SafeDkApplicationHook.onCreate,
 * which runs SafeDK's hook and then the SDK's own start-up.
 */
public class MethodHooks {

    public static Method onCreateMethod;

    static {
        try {
            onCreateMethod = SafeDkApplicationHook.class.getDeclaredMethod("onCreate", CGSDKApplication.class);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
