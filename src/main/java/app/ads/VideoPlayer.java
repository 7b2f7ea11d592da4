/*
 * Describes a video player by its read-only state queries, such as duration, position, mute and
 * lifecycle flags. A nested listener receives callbacks for start, end, error, readiness, state,
 * mute, buffering, progress, viewport, seek and resume events, and each callback is handed the
 * player it came from.
 */
package app.ads;

import com.bykv.vk.openvk.ycx.ycx.ycx.sya.b_2;

public interface VideoPlayer {
    int getDuration();

    boolean isMuted();

    boolean isPlaying();

    int getPosition();

    boolean isPrepared();

    boolean isCompleted();

    boolean isPaused();

    boolean isReleased();

    /**
     * Progress is reported as int position and duration, while onPositionChanged and
     * onDurationChanged report long values, so implementers must handle both widths.
     */
    public interface VideoPlayerListener {
        void onPlayStart(VideoPlayer player);

        void onPlayEnd(VideoPlayer player);

        void onPlayError(VideoPlayer player);

        void onPlayReady(VideoPlayer player);

        void onStateChanged(VideoPlayer videoPlayer, b_2 state);

        void onMuteChanged(VideoPlayer videoPlayer, boolean muted);

        void onBufferingChanged(VideoPlayer videoPlayer, int percent);

        void onProgressChanged(VideoPlayer videoPlayer, int position, int duration);

        void onViewportChanged(VideoPlayer videoPlayer, int width, int height, int rotation);

        void onPositionChanged(VideoPlayer videoPlayer, long position);

        void onDurationChanged(VideoPlayer videoPlayer, long current, long total);

        void onPlayResume(VideoPlayer videoPlayer);

        void onSeekComplete(VideoPlayer videoPlayer, int position);
    }
}
