package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The passport's account removal (stand-in, part of PassportStandIn's /passport route):
 * checkSnsToken, removeUser, cancelRemove, and the remove_user_global object that get_account_info
 * carries. It keeps, per account, whether a removal is pending and since when; a pending removal
 * is carried out after DELAY_DAYS days (nothing here deletes an account).
 */
class RemovalStandIn {

    /** code_general (and code) of an account in use, and of one whose removal is pending. */
    static final int NORMAL = 1;
    static final int REMOVING = 2;
    static final int DELAY_DAYS = 15;

    static final int ERR_NOT_REMOVING = 3803;
    static final int ERR_ALREADY_REMOVING = 1210;

    private final Map<String, Long> removingSince = new LinkedHashMap<>();

    boolean isRemoving(String fpid) {
        return removingSince.containsKey(fpid);
    }

    /** The remove_user_global object of the account. */
    JSONObject describe(String fpid) throws Exception {
        JSONObject removal = new JSONObject();
        Long since = removingSince.get(fpid);
        if (since == null) {
            return removal.put("code", NORMAL).put("code_general", NORMAL);
        }
        long deleteAt = since + DELAY_DAYS * 24L * 3600 * 1000;
        long left = Math.max(0, deleteAt - System.currentTimeMillis());
        int surplusDays = (int) ((left + 24L * 3600 * 1000 - 1) / (24L * 3600 * 1000));
        return removal.put("code", REMOVING).put("code_general", REMOVING)
                .put("application_time", utc(since))
                .put("delete_time", utc(deleteAt))
                .put("surplus_time", surplusDays)
                .put("delay_time", DELAY_DAYS);
    }

    /** Starts the removal of the account; its removal must not be pending already. */
    void remove(String fpid) {
        removingSince.put(fpid, System.currentTimeMillis());
        System.out.println("[passport] removal of " + fpid + " pending for " + DELAY_DAYS + " days");
    }

    /** Withdraws the pending removal of the account. */
    void cancel(String fpid) {
        removingSince.remove(fpid);
        System.out.println("[passport] removal of " + fpid + " withdrawn");
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
