package com.surveymonkey.surveymonkeyandroidsdk.utils;

/**
 * Stand-in for the SurveyMonkey Android SDK's error (survey service; not rebuilt here): a code of
 * ErrorType, the domain (client or server side) and a description.
 */
public class SMError {

    public enum ErrorType {
        ERROR_CODE_TOKEN(1, "Could not retrieve the survey token"),
        ERROR_CODE_BAD_CONNECTION(2, "No connection to the survey service"),
        ERROR_CODE_RESPONSE_PARSE_FAILED(3, "The survey service's answer could not be read"),
        ERROR_CODE_COLLECTOR_CLOSED(4, "The survey's collector is closed"),
        ERROR_CODE_RETRIEVING_RESPONSE(5, "Could not retrieve the response"),
        ERROR_CODE_SURVEY_DELETED(6, "The survey was deleted"),
        ERROR_CODE_RESPONSE_LIMIT_HIT(7, "The survey's response limit was reached"),
        ERROR_CODE_USER_CANCELED(8, "The respondent left the survey"),
        ERROR_CODE_NONEXISTENT_LINK(9, "The survey link does not exist"),
        ERROR_CODE_INTERNAL_SERVER_ERROR(10, "The survey service failed");

        private final int value;
        private final String description;

        ErrorType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String CLIENT_DOMAIN = "SurveyMonkeySDK_ClientError";
    public static final String SERVER_DOMAIN = "SurveyMonkeySDK_ServerError";

    public int errorCode;
    private final String domain;
    private final String description;

    private SMError(String domain, ErrorType type, Exception cause) {
        this.domain = domain;
        this.errorCode = type.value;
        this.description = type.description + (cause == null ? "" : ": " + cause.getMessage());
    }

    public static SMError sdkClientErrorFromCode(ErrorType type, Exception cause) {
        return new SMError(CLIENT_DOMAIN, type, cause);
    }

    public static SMError sdkServerErrorFromCode(ErrorType type, Exception cause) {
        return new SMError(SERVER_DOMAIN, type, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDomain() {
        return domain;
    }

    public String getDescription() {
        return description;
    }
}
