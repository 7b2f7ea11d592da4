/*
 * Immutable outcome of an operation: a success flag and its message.
 */
package app.result;

public final class Result {
    public final boolean success;
    public final String message;

    public Result(boolean success, String message) {
        this.message = message;
        this.success = success;
    }
}
