package backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's passport (account server; not rebuilt here), the routes of the
 * account area:
 * <ul>
 * <li>POST /passport: every passport method, chosen by the form field "method" (express_signin,
 * signin, signup, loginWithEmail, login_with_sns, check_session, get_account_info, sendCaptcha,
 * reset_password, countryCallingCode, sendSmsCode, captchaValidation, resetPasswordMobile,
 * checkSocialBindInfo, login_with_cg_token, bindGooglePgs, report_user_extra_social,
 * get_daldazo_code, login_with_daldazo, social_to_fpid (the fpids of Facebook friends); the minor-privacy methods
 * reporting_age and send_accredit_email; and the removal methods checkSnsToken, removeUser, cancelRemove of RemovalStandIn);</li>
 * <li>POST /vipmall/set_session_info: the VIP mall's session owner.</li>
 * </ul>
 * It keeps the accounts it creates (by device guid, email, mobile and social id), the sessions it
 * issues, and the codes it "sends" (printed as [passport] lines, a code derived from where it went),
 * which the later requests must carry. Every request must be signed with the game key
 * (Authorization "FP id:" + HMAC-SHA256 of the sorted "k=v&..." form).
 */
public class PassportStandIn {

    /** How long an issued session lives, in seconds. */
    public static final long SESSION_SECONDS = 7L * 24 * 3600;

    static final int ERR_WRONG_LOGIN = 1104;
    static final int ERR_NOT_LOGGED_IN = 1101;
    static final int ERR_MISSING = 1205;
    static final int ERR_BOUND_TO_OTHER = 1110;
    static final int ERR_CODE = 1116;
    static final int ERR_EXISTS = 1102;
    static final int ERR_SIGNATURE = 1207;

    /** One passport account. */
    static class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000L;
        String guid;
        String email;
        String password;
        String mobile;
        String csc;
        String mobilePassword;
        final Map<String, String> socials = new LinkedHashMap<>();
        final Map<String, String> socialNames = new LinkedHashMap<>();
        // the age compliance state: 1/0/1 (adult, no age phase, consent given) until an age is reported
        int adultStatus = 1;
        int agePhase = 0;
        int consentStatus = 1;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private final BackendStandIn backend;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, String> sentCodes = new LinkedHashMap<>();
    private final Map<String, String> captchaTokens = new LinkedHashMap<>();
    private final Map<String, String> vipMallSessions = new LinkedHashMap<>();
    private final RemovalStandIn removal = new RemovalStandIn();
    private int nextFpid = 100001;

    public PassportStandIn(BackendStandIn backend) {
        this.backend = backend;
        backend.route("/passport", request -> passport(request));
        backend.route("/vipmall/set_session_info", request -> vipMall(request));
    }

    /** The code that the stand-in sends to a mail address or phone number: 6 digits of its md5. */
    public static String codeFor(String target) {
        try {
            String hex = BackendStandIn.md5("code:" + target);
            return String.valueOf(100000 + Long.parseLong(hex.substring(0, 8), 16) % 900000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized BackendStandIn.Answer passport(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(ERR_SIGNATURE, "invalid signature");
        }
        String method = p.get("method") == null ? "" : p.get("method");
        switch (method) {
            case "express_signin":
                return expressSignin(p);
            case "signin":
                return signin(p);
            case "signup":
                return signup(p);
            case "loginWithEmail":
                return loginWithEmail(p);
            case "login_with_sns":
                return loginWithSns(p);
            case "check_session":
                return checkSession(p);
            case "get_account_info":
                return accountInfo(p);
            case "sendCaptcha":
                return sendCaptcha(p);
            case "reset_password":
                return resetPassword(p);
            case "countryCallingCode":
                return ok(new JSONObject().put("data", new JSONArray()
                        .put(new JSONObject().put("country", "US").put("csc", "1"))
                        .put(new JSONObject().put("country", "KR").put("csc", "82"))
                        .put(new JSONObject().put("country", "JP").put("csc", "81")).toString()));
            case "sendSmsCode":
                return sendSmsCode(p);
            case "captchaValidation":
                return captchaValidation(p);
            case "resetPasswordMobile":
                return resetPasswordMobile(p);
            case "checkSocialBindInfo":
                return checkSocialBindInfo(p);
            case "login_with_cg_token":
                return loginWithCgToken(p);
            case "bindGooglePgs":
            case "report_user_extra_social":
                return bindPlayer(p);
            case "get_daldazo_code":
                return daldazoCode(p);
            case "login_with_daldazo":
                return loginWithDaldazo(p);
            case "reporting_age":
                return reportingAge(p);
            case "send_accredit_email":
                return sendAccreditEmail(p);
            case "checkSnsToken":
                return checkSnsToken(p);
            case "removeUser":
                return removeUser(p);
            case "cancelRemove":
                return cancelRemove(p);
            case "social_to_fpid":
                return socialToFpid(p);
            default:
                return error(ERR_MISSING, "unknown method " + method);
        }
    }

    // ── accounts and sessions ─────────────────────────────────────────────────

    private Account newAccount() {
        Account account = new Account(String.valueOf(nextFpid++));
        accounts.put(account.fpid, account);
        return account;
    }

    private Account find(FieldMatch match) {
        for (Account account : accounts.values()) {
            if (match.matches(account)) {
                return account;
            }
        }
        return null;
    }

    private interface FieldMatch {
        boolean matches(Account account);
    }

    private Account byGuid(String guid) {
        return find(a -> guid != null && guid.equals(a.guid));
    }

    private Account byEmail(String email) {
        return find(a -> email != null && email.equalsIgnoreCase(a.email));
    }

    private Account byMobile(String csc, String mobile) {
        return find(a -> mobile != null && mobile.equals(a.mobile) && String.valueOf(csc).equals(a.csc));
    }

    private Account bySocial(String platformId) {
        return find(a -> platformId != null && a.socials.containsValue(platformId));
    }

    private Account bySession(String sessionKey) {
        String fpid = sessionKey == null ? null : sessions.get(sessionKey);
        return fpid == null ? null : accounts.get(fpid);
    }

    /** A new session for the account, in the form the SDK's login parsing reads. */
    private BackendStandIn.Answer session(Account account, boolean isNew) throws Exception {
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionKey, account.fpid);
        JSONObject data = describe(account)
                .put("session_key", sessionKey)
                .put("session_expire_in", SESSION_SECONDS)
                .put("is_new", isNew)
                .put("created_ts", String.valueOf(account.createdTs))
                .put("bi_session_id", "bi" + sessionKey.substring(0, 12));
        if (account.socials.containsKey("cgid")) {
            String cgid = account.socials.get("cgid").substring("cgid:".length());
            data.put("cg_code", CgidServer.codeFor(cgid));
        }
        return ok(data);
    }

    private JSONObject describe(Account account) throws Exception {
        JSONArray platformIds = new JSONArray();
        JSONArray socialDetail = new JSONArray();
        for (Map.Entry<String, String> social : account.socials.entrySet()) {
            platformIds.put(social.getValue());
            String id = social.getValue().substring(social.getValue().indexOf(':') + 1);
            socialDetail.put(new JSONObject().put(social.getKey(), new JSONObject()
                    .put("social_id", id)
                    .put("nick_name", account.socialNames.getOrDefault(social.getKey(), ""))));
        }
        JSONObject data = new JSONObject()
                .put("fpid", account.fpid)
                .put("platform_ids", platformIds)
                .put("social_detail", socialDetail);
        if (account.email != null) {
            data.put("email", account.email);
        }
        if (account.mobile != null) {
            data.put("mobile", account.mobile).put("csc", account.csc);
        }
        return data;
    }

    // ── methods ───────────────────────────────────────────────────────────────

    private BackendStandIn.Answer expressSignin(Map<String, String> p) throws Exception {
        String guid = p.get("guid");
        if (empty(guid)) {
            return error(ERR_MISSING, "guid missing");
        }
        Account account = byGuid(guid);
        boolean isNew = account == null;
        if (isNew) {
            account = newAccount();
            account.guid = guid;
        }
        return session(account, isNew);
    }

    private BackendStandIn.Answer signin(Map<String, String> p) throws Exception {
        if (!empty(p.get("mobile"))) {
            Account account = byMobile(p.get("csc"), p.get("mobile"));
            if (account == null || !p.get("password").equals(account.mobilePassword)) {
                return error(ERR_WRONG_LOGIN, "wrong mobile or password");
            }
            return session(account, false);
        }
        Account account = byEmail(p.get("email"));
        if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
            return error(ERR_WRONG_LOGIN, "wrong email or password");
        }
        return session(account, false);
    }

    /**
     * A new email or mobile account, or, with an fpid (and a session of that fpid), the email or
     * mobile bound to that account.
     */
    private BackendStandIn.Answer signup(Map<String, String> p) throws Exception {
        Account target = null;
        if (!empty(p.get("fpid"))) {
            target = accounts.get(p.get("fpid"));
            if (target == null) {
                return error(ERR_NOT_LOGGED_IN, "unknown fpid");
            }
        }
        if (!empty(p.get("mobile"))) {
            String expected = captchaTokens.get(p.get("token"));
            if (expected == null || !expected.equals(p.get("csc") + "-" + p.get("mobile"))) {
                return error(ERR_CODE, "invalid sms token");
            }
            captchaTokens.remove(p.get("token"));
            Account owner = byMobile(p.get("csc"), p.get("mobile"));
            if (owner != null && owner != target) {
                return error(target == null ? ERR_EXISTS : ERR_BOUND_TO_OTHER, "mobile already registered");
            }
            boolean isNew = target == null;
            Account account = isNew ? newAccount() : target;
            account.mobile = p.get("mobile");
            account.csc = p.get("csc");
            account.mobilePassword = p.get("password");
            return session(account, isNew);
        }
        String email = p.get("email");
        if (empty(email) || empty(p.get("password"))) {
            return error(ERR_MISSING, "email and password required");
        }
        Account owner = byEmail(email);
        if (owner != null && owner != target) {
            return error(target == null ? ERR_EXISTS : ERR_BOUND_TO_OTHER, "email already registered");
        }
        boolean isNew = target == null;
        Account account = isNew ? newAccount() : target;
        account.email = email;
        account.password = p.get("password");
        return session(account, isNew);
    }

    /**
     * The email-code login: with precheck=1 it tells whether the address has an account and hands
     * out the captcha token that sendCaptcha then needs; otherwise it checks the code it sent and
     * logs in the address's account, or binds the address to the fpid given (or creates an
     * account for it).
     */
    private BackendStandIn.Answer loginWithEmail(Map<String, String> p) throws Exception {
        String email = p.get("email");
        if (empty(email)) {
            return error(ERR_MISSING, "email missing");
        }
        if ("1".equals(p.get("precheck"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            captchaTokens.put(token, "email-" + email.toLowerCase());
            return ok(new JSONObject()
                    .put("action", byEmail(email) != null ? "login" : "bind")
                    .put("captcha_token", token));
        }
        if (!codeFor(email.toLowerCase()).equals(p.get("captcha_code")) || sentCodes.remove(email.toLowerCase()) == null) {
            return error(ERR_CODE, "wrong or unsent email code");
        }
        Account owner = byEmail(email);
        if (owner != null) {
            return session(owner, false);
        }
        Account target = empty(p.get("fpid")) ? null : accounts.get(p.get("fpid"));
        boolean isNew = target == null;
        Account account = isNew ? newAccount() : target;
        account.email = email;
        account.socials.put("email_social", "email_social:" + email);
        account.socialNames.put("email_social", email);
        return session(account, isNew);
    }

    private BackendStandIn.Answer sendCaptcha(Map<String, String> p) throws Exception {
        String email = p.get("email");
        if (empty(email)) {
            return error(ERR_MISSING, "email missing");
        }
        String target = email.toLowerCase();
        if (!empty(p.get("captcha_token"))) {
            if (!("email-" + target).equals(captchaTokens.remove(p.get("captcha_token")))) {
                return error(ERR_CODE, "invalid captcha token");
            }
        } else if ("bind".equals(p.get("action")) || "remove_user".equals(p.get("action"))) {
            if (bySession(p.get("session_key")) == null) {
                return error(ERR_NOT_LOGGED_IN, "no session");
            }
        }
        String code = codeFor(target);
        sentCodes.put(target, code);
        System.out.println("[passport] sent code " + code + " to " + email);
        return ok(new JSONObject().put("result", "sent"));
    }

    private BackendStandIn.Answer loginWithSns(Map<String, String> p) throws Exception {
        String platformId = p.get("platform_id");
        if (empty(platformId) || platformId.indexOf(':') <= 0) {
            return error(ERR_MISSING, "platform_id missing");
        }
        String platform = platformId.substring(0, platformId.indexOf(':'));
        Account owner = bySocial(platformId);
        if (!empty(p.get("fpid"))) {
            Account target = accounts.get(p.get("fpid"));
            if (target == null) {
                return error(ERR_NOT_LOGGED_IN, "unknown fpid");
            }
            if (owner != null && owner != target) {
                // The social id belongs to another account: the SDK sees another fpid.
                return session(owner, false);
            }
            target.socials.put(platform, platformId);
            target.socialNames.put(platform, String.valueOf(p.getOrDefault("platform_name", "")));
            return session(target, false);
        }
        boolean isNew = owner == null;
        if (isNew) {
            owner = newAccount();
            owner.socials.put(platform, platformId);
            owner.socialNames.put(platform, String.valueOf(p.getOrDefault("platform_name", "")));
        }
        return session(owner, isNew);
    }

    /** The fpids of the given Facebook ids (fb-business) that have a passport account, for a signed-in user. */
    private BackendStandIn.Answer socialToFpid(Map<String, String> p) throws Exception {
        if (bySession(p.get("session_key")) == null) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        if (!"fb-business".equals(p.get("social_type")) || empty(p.get("social_ids"))) {
            return error(ERR_MISSING, "social_type or social_ids missing");
        }
        JSONObject fpids = new JSONObject();
        for (String sid : p.get("social_ids").split(",")) {
            Account owner = bySocial("fb:" + sid);
            if (owner != null) {
                fpids.put(sid, owner.fpid);
            }
        }
        return ok(new JSONObject().put("social_ids", fpids));
    }

    private BackendStandIn.Answer checkSession(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    private BackendStandIn.Answer accountInfo(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null || (p.get("fpid") != null && !account.fpid.equals(p.get("fpid")))) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        return ok(describe(account)
                .put("compliance", compliance(account))
                .put("remove_user_global", removal.describe(account.fpid)));
    }

    private static JSONObject compliance(Account account) throws JSONException {
        return new JSONObject().put("adult_status", account.adultStatus).put("age_phase", account.agePhase)
                .put("consent_status", account.consentStatus);
    }

    /**
     * The player's age group (age, 1 and up), judged once per account: group 1 is a minor, who
     * needs a guardian's consent; any other group is an adult. A rule (country_code and
     * age_version "x.y") may come with it; a version without a dot is refused.
     */
    private BackendStandIn.Answer reportingAge(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null || !account.fpid.equals(p.get("fpid"))) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        int age;
        try {
            age = Integer.parseInt(String.valueOf(p.get("age")));
        } catch (NumberFormatException e) {
            return error(ERR_MISSING, "age missing");
        }
        if (age < 1 || (p.get("age_version") != null && !p.get("age_version").contains("."))) {
            return error(ERR_MISSING, "invalid age or rule version");
        }
        if (account.agePhase > 0) {
            return error(ERR_EXISTS, "age already reported");
        }
        boolean minor = age == 1;
        account.adultStatus = minor ? 0 : 1;
        account.agePhase = age;
        account.consentStatus = minor ? 0 : 1;
        System.out.println("[passport] fpid " + account.fpid + " reported age group " + age
                + (p.get("country_code") != null ? " under rule " + p.get("country_code") + " " + p.get("age_version") : "")
                + ": " + (minor ? "minor" : "adult"));
        return ok(compliance(account));
    }

    /** A minor without a guardian's consent asks the guardian by mail. */
    private BackendStandIn.Answer sendAccreditEmail(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null || !account.fpid.equals(p.get("fpid"))) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        if (empty(p.get("guardian_email")) || !p.get("guardian_email").contains("@")) {
            return error(ERR_MISSING, "guardian_email missing");
        }
        if (account.adultStatus != 0 || account.consentStatus == 1) {
            return error(ERR_EXISTS, "no guardian consent needed");
        }
        System.out.println("[passport] sent a guardian consent mail to " + p.get("guardian_email")
                + " (language " + p.get("language_code") + ") for fpid " + account.fpid);
        return ok(new JSONObject().put("msg", "sent"));
    }

    /** Which account a social sign-in belongs to (the removal's identity check). */
    private BackendStandIn.Answer checkSnsToken(Map<String, String> p) throws Exception {
        if (bySession(p.get("session_key")) == null) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        if (empty(p.get("access_token"))) {
            return error(ERR_MISSING, "access_token missing");
        }
        Account owner = bySocial(p.get("platform_id"));
        if (owner == null) {
            return error(ERR_WRONG_LOGIN, "no account with this social id");
        }
        return ok(new JSONObject().put("fpid", owner.fpid));
    }

    /**
     * Starts the removal of the session's own account. A captcha_code must be the code sent to the
     * email; an account with a social binding (social_type sent) must send one.
     */
    private BackendStandIn.Answer removeUser(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null || !account.fpid.equals(p.get("fpid"))) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        String email = p.get("email");
        if (empty(email)) {
            return error(ERR_MISSING, "email missing");
        }
        String code = p.get("captcha_code");
        if (empty(code) ? !empty(p.get("social_type")) : !code.equals(sentCodes.get(email.toLowerCase()))) {
            return error(ERR_CODE, "invalid captcha code");
        }
        if (removal.isRemoving(account.fpid)) {
            return error(RemovalStandIn.ERR_ALREADY_REMOVING, "removal already pending");
        }
        removal.remove(account.fpid);
        return ok(new JSONObject().put("fpid", account.fpid).put("remove_user_global", removal.describe(account.fpid)));
    }

    /** Withdraws the pending removal of the session's own account. */
    private BackendStandIn.Answer cancelRemove(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null || !account.fpid.equals(p.get("fpid"))) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        if (!removal.isRemoving(account.fpid)) {
            return error(RemovalStandIn.ERR_NOT_REMOVING, "no removal pending");
        }
        removal.cancel(account.fpid);
        return ok(new JSONObject().put("fpid", account.fpid)
                .put("remove_status_code", RemovalStandIn.NORMAL).put("remove_status_code_general", RemovalStandIn.NORMAL));
    }

    private BackendStandIn.Answer resetPassword(Map<String, String> p) throws Exception {
        Account account = byEmail(p.get("email"));
        if (account == null) {
            return error(ERR_WRONG_LOGIN, "no account with this email");
        }
        System.out.println("[passport] sent a password reset mail to " + p.get("email"));
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    private BackendStandIn.Answer sendSmsCode(Map<String, String> p) throws Exception {
        if (empty(p.get("mobile")) || empty(p.get("csc"))) {
            return error(ERR_MISSING, "mobile and csc required");
        }
        String target = p.get("csc") + "-" + p.get("mobile");
        String code = codeFor(target);
        sentCodes.put(target + "/" + p.get("type"), code);
        System.out.println("[passport] sent sms code " + code + " to +" + p.get("csc") + " " + p.get("mobile"));
        return ok(new JSONObject().put("result", "sent"));
    }

    private BackendStandIn.Answer captchaValidation(Map<String, String> p) throws Exception {
        String target = p.get("csc") + "-" + p.get("mobile");
        String sent = sentCodes.get(target + "/" + p.get("type"));
        if (sent == null || !sent.equals(p.get("code"))) {
            return error(ERR_CODE, "wrong or unsent sms code");
        }
        sentCodes.remove(target + "/" + p.get("type"));
        String token = UUID.randomUUID().toString().replace("-", "");
        captchaTokens.put(token, target);
        return ok(new JSONObject().put("token", token));
    }

    private BackendStandIn.Answer resetPasswordMobile(Map<String, String> p) throws Exception {
        String target = p.get("csc") + "-" + p.get("mobile");
        if (!target.equals(captchaTokens.remove(String.valueOf(p.get("token"))))) {
            return error(ERR_CODE, "invalid sms token");
        }
        Account account = byMobile(p.get("csc"), p.get("mobile"));
        if (account == null) {
            return error(ERR_WRONG_LOGIN, "no account with this mobile");
        }
        account.mobilePassword = p.get("password");
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    private BackendStandIn.Answer checkSocialBindInfo(Map<String, String> p) throws Exception {
        Account owner = bySocial(p.get("platform_id"));
        return ok(new JSONObject().put("fpid", owner == null ? "" : owner.fpid));
    }

    /** A token the game got from a social sign-in; the account it opens is found by the token. */
    private BackendStandIn.Answer loginWithCgToken(Map<String, String> p) throws Exception {
        String token = p.get("cg_token");
        if (empty(token)) {
            return error(ERR_WRONG_LOGIN, "invalid cg_token");
        }
        String platformId = token.indexOf(':') > 0 ? token : "token:" + token;
        Account owner = bySocial(platformId);
        boolean isNew = owner == null;
        if (isNew) {
            owner = newAccount();
            owner.socials.put(platformId.substring(0, platformId.indexOf(':')), platformId);
        }
        return session(owner, isNew);
    }

    private BackendStandIn.Answer bindPlayer(Map<String, String> p) throws Exception {
        Account account = accounts.get(String.valueOf(p.get("fpid")));
        if (account == null) {
            return error(ERR_NOT_LOGGED_IN, "unknown fpid");
        }
        if (!empty(p.get("player_id"))) {
            account.socials.put("google-pgs", "google-pgs:" + p.get("player_id"));
        }
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    private BackendStandIn.Answer daldazoCode(Map<String, String> p) throws Exception {
        Account account = bySession(p.get("session_key"));
        if (account == null) {
            return error(ERR_NOT_LOGGED_IN, "session not found");
        }
        String platformId = account.socials.get("daldazo");
        if (platformId == null) {
            return error(ERR_MISSING, "no daldazo bound");
        }
        String socialId = platformId.substring("daldazo:".length());
        return ok(new JSONObject().put("fpid", account.fpid)
                .put("cgs_social_id", socialId)
                .put("cgs_code", codeFor("daldazo:" + socialId)));
    }

    /** A Daldazo sign-in (platform_id daldazo:ID and the token Daldazo issued for ID) logs in or binds like login_with_sns. */
    private BackendStandIn.Answer loginWithDaldazo(Map<String, String> p) throws Exception {
        String platformId = String.valueOf(p.get("platform_id"));
        if (!platformId.startsWith("daldazo:") || !DaldazoRoutes.signIn(platformId.substring("daldazo:".length()), p.get("access_token"))) {
            return error(ERR_MISSING, "invalid daldazo token");
        }
        return loginWithSns(p);
    }

    /** The VIP mall's set-session call: code 1 when the session key belongs to the fpid. */
    private synchronized BackendStandIn.Answer vipMall(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("code", 0).put("msg", "invalid signature").toString());
        }
        Account account = bySession(p.get("session_key"));
        if (account == null || !account.fpid.equals(p.get("fpid")) || empty(p.get("session_id"))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("code", 0).put("error", ERR_NOT_LOGGED_IN).put("msg", "no such session").toString());
        }
        vipMallSessions.put(p.get("session_id"), account.fpid);
        return new BackendStandIn.Answer(200, new JSONObject().put("code", 1)
                .put("data", new JSONObject().put("session_id", p.get("session_id")).put("fpid", account.fpid)).toString());
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private boolean signed(Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        if (key == null || authorization == null) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(name).append('=').append(params.get(name));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return authorization.equals("FP " + gameId + ":" + hex);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static BackendStandIn.Answer ok(JSONObject data) throws JSONException {
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private static BackendStandIn.Answer error(int code, String message) throws JSONException {
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("error", code).put("msg", message).toString());
    }
}
