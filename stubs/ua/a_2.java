package ua;

/**
 * Stand-in for Google Play services' ApiException as the SDK names it (obfuscated ua.a_2): a
 * failed call with its status code (g() = getStatusCode()).
 */
public class a_2 extends Exception {

    private final int statusCode;

    public a_2(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int g() {
        return statusCode;
    }
}
