/*
 * Declares one listener that covers both SurfaceHolder callbacks and SurfaceTexture events, so a
 * single implementing object can handle either kind of surface.
 */
package app.surface;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public interface SurfaceListener {
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

    void surfaceCreated(SurfaceHolder holder);

    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);

    void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);

    void surfaceDestroyed(SurfaceHolder holder);
}
