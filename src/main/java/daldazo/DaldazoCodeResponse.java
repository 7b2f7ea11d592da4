package daldazo;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The passport's get_daldazo_code answer: the account and the code that signs it in on the
 * Daldazo side.
 */
public class DaldazoCodeResponse implements Proguard {
    public String fpid;
    public String cgsCode;
    public String cgsSocialId;
}
