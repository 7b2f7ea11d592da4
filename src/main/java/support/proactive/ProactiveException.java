package support.proactive;

/**
 * Runtime exception carrying the identifiers of the proactive message it
 * relates to. The identifiers are empty strings and the timestamp is 0
 * when no message is given.
 */
public class ProactiveException extends RuntimeException {

    /**
     * Identifier of the campaign; may be an empty string.
     */
    public final String campaignId;

    /**
     * Identifier of the message; may be an empty string.
     */
    public final String messageId;

    /**
     * Timestamp of the related message, or 0.
     */
    public final long timestamp;

    /**
     * Creates a {@code ProactiveException} with an explicit message and plain context ids.
     *
     * @param message   human-readable description of the error
     * @param messageId identifier of the message
     * @param campaignId identifier of the campaign
     * @param timestamp timestamp of the related message
     * @param cause     the underlying {@link Throwable}
     */
    public ProactiveException(String message, String messageId, String campaignId, long timestamp, Throwable cause) {
        // The ids are stored as given, with no null substitution.
        super(message, cause);
        this.campaignId = campaignId;
        this.messageId = messageId;
        this.timestamp = timestamp;
    }

    /**
     * Creates a {@code ProactiveException} with no contextual identifiers.
     *
     * @param message human-readable description of the error
     * @param cause   the underlying {@link Throwable}
     */
    public ProactiveException(String message, Throwable cause) {
        super(message, cause);
        // Empty strings rather than null, so the ids can be read without null checks.
        this.campaignId = "";
        this.messageId = "";
        this.timestamp = 0L;
    }

    /**
     * Creates a {@code ProactiveException} derived from a {@link ProactiveMessage}.
     *
     * <p>If {@code proactiveMessage} is {@code null}, the identifiers default to empty strings.</p>
     *
     * @param message       human-readable description of the error
     * @param proactiveMessage the related {@link ProactiveMessage}, may be {@code null}
     * @param cause         the underlying {@link Throwable}
     */
    public ProactiveException(String message, ProactiveMessage proactiveMessage, Throwable cause) {
        super(message, cause);
        // A null message gives the same empty ids and zero timestamp as the two-argument
        // constructor.
        if (proactiveMessage == null) {
            this.campaignId = "";
            this.messageId = "";
            this.timestamp = 0L;
        } else {
            this.campaignId = proactiveMessage.contentId;
            this.messageId = proactiveMessage.messageId;
            this.timestamp = proactiveMessage.createdAt;
        }
    }
}
