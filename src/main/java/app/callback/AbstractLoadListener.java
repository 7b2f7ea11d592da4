/*
 * Base listener whose onLoadError does nothing, so subclasses need only implement failure and
 * result.
 */
package app.callback;

import com.bykv.vk.openvk.ycx.ycx.ycx.sya.a_2;

public abstract class AbstractLoadListener implements DeeplinkLoader.LoadListener {
    @Override
    public void onLoadError(a_2 preLink, int errCode) {

    }
}
