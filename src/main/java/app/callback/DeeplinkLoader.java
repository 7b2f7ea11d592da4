/*
 * Loads a deep link for a context and reports through its listener either a failure code, an error
 * code, or a status code with the resulting link.
 */
package app.callback;

import android.content.Context;

import com.bykv.vk.openvk.ycx.ycx.ycx.sya.a_2;

public interface DeeplinkLoader {

    void load(Context context, a_2 preLink, LoadListener listener);

    interface LoadListener {
        void onLoadFailure(a_2 preLink, int errCode);

        void onLoadResult(a_2 preLink, int statusCode, String afterLink);

        void onLoadError(a_2 preLink, int errCode);
    }
}
