/*
 * Holds one proactive message's content, display settings and timing. Every field is fixed at
 * construction except shownTime. isExpired compares expiresAt against the current wall-clock time
 * in milliseconds.
 */
package support.proactive;

import org.json.JSONObject;

public class ProactiveMessage {
    public final String messageId;
    public final String title;
    public final String subtitle;
    public final String body;

    public final long createdAt;
    public final long scheduledAt;
    public final long expiresAt;

    public final DisplayType type;
    public final String timeoutMs;
    public final String ctaText;
    public final String ctaUrl;
    public final String ctaLabel;
    public final String layoutRef;
    public final String template;

    public final JSONObject payload;
    public final int priority;

    /**
     * The only mutable field. It stays 0 until setShownTime is called.
     */
    public long shownTime = 0L;

    /**
     * ProactiveException copies this value into its campaignId field, and copies createdAt into
     * its timestamp field.
     */
    public final String contentId;
    public final boolean dismissible;
    public final int minWidth;
    public final int minHeight;
    public final boolean enabled;
    public final boolean persistent;

    /**
     * The parameter order differs from the field order; for instance, body comes before type and
     * subtitle comes after payload. Callers must match arguments by position carefully.
     */
    public ProactiveMessage(String messageId, String title, String body, DisplayType type, String contentId, int priority, boolean dismissible, JSONObject payload, String subtitle, String ctaText, String ctaUrl, String ctaLabel, boolean persistent, long createdAt, long expiresAt, long scheduledAt, String template, String timeoutMs, int minWidth, int minHeight, String layoutRef, boolean enabled) {
        this.messageId = messageId;
        this.title = title;
        this.body = body;
        this.payload = payload;

        this.type = type;
        this.contentId = contentId;

        this.priority = priority;
        this.dismissible = dismissible;

        this.subtitle = subtitle;
        this.ctaText = ctaText;
        this.ctaUrl = ctaUrl;
        this.ctaLabel = ctaLabel;

        this.persistent = persistent;

        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.scheduledAt = scheduledAt;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.layoutRef = layoutRef;

        this.timeoutMs = timeoutMs;
        this.template = template;

        this.enabled = enabled;
    }

    /**
     * The comparison is strict, so a message is still valid in the exact millisecond it expires.
     * An expiresAt of 0 always counts as expired.
     */
    public boolean isExpired() {
        return expiresAt < System.currentTimeMillis();
    }

    public void setShownTime(long value) {
        shownTime = value;
    }
}
