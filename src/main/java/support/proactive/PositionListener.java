package support.proactive;

/**
 * Callback interface for monitoring size changes of a proactive view.
 */
public interface PositionListener {
    /**
     * Called when the proactive view's size changes.
     *
     * @param width  the new width of the view in pixels
     * @param height the new height of the view in pixels
     */
    void onSizeChanged(int width, int height);
}
