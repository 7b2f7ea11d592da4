package vipmall;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * What the game hands to authorizeVipMallUser: the verification code of the VIP mall session the
 * player opened.
 */
public class VipMallAuthorization implements Proguard {
    private final String verificationCode;

    private VipMallAuthorization(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public static VipMallAuthorization fromString(String verificationCode) {
        return new VipMallAuthorization(verificationCode);
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
