package account;

/**
 * Told when the player presses delete in the user center.
 */
public interface VerifyCallback {

    void onClickUserCenterDeleteAction();
}
