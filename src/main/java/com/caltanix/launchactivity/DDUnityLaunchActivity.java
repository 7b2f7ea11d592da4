/*
 * Routes the Unity player activity's lifecycle into the CGSdk layer. onCreate hands itself and its
 * bundle to the reflected hook LvmZtUXjQmnExDG on hQWpA, while the static callOnCreate lets
 * outside code run the real UnityPlayerActivity.onCreate through superOnCreate. Activity results
 * go to the Unity base first and then to CGSdk, while permission results go to CGSdk first.
 */
package com.caltanix.launchactivity;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.fyber.inneractive.sdk.player.exoplayer2.extractor.ogg.reflect.hQWpA;
import com.unity3d.player.UnityPlayerActivity;

public class DDUnityLaunchActivity extends UnityPlayerActivity {

    /**
     * The cast throws ClassCastException for any UnityPlayerActivity that is not a
     * DDUnityLaunchActivity.
     */
    public static void callOnCreate(UnityPlayerActivity activity, Bundle savedInstanceState) {
        ((DDUnityLaunchActivity) activity).superOnCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate is dispatched through a reflected hook method
        try {
            // The hook is invoked with a null receiver, so it is a static method. This method
            // never calls super.onCreate itself, and Android throws SuperNotCalledException unless
            // the invoked code reaches superOnCreate.
            hQWpA.LvmZtUXjQmnExDG.invoke(null, this, savedInstanceState);
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler, because rethrow never returns.
            // Checked exceptions such as InvocationTargetException pass up unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Here the SDK sees permission results before the Unity base class does, the reverse of
        // the order used in onActivityResult.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only allows callers to write throw rethrow(...).
        throw (T) thrown;
    }

    private void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
