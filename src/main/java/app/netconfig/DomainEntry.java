/*
 * Plain holder that pairs a domain string with an integer priority.
 */
package app.netconfig;

public class DomainEntry {
    public String domain;
    public int priority;
}
