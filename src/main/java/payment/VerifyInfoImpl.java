package payment;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The payment details a CGSDKError may carry (CGSDKError only holds it; nothing reads its members).
 */
public class VerifyInfoImpl implements Proguard {
}
