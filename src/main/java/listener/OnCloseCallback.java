package listener;

/**
 * Asks the open Daldazo page to close.
 */
public interface OnCloseCallback {
    void onClose();
}
