/*
 * Receives the result of a domain connectivity check, along with its label and domain.
 */
package app.netconfig;

import com.caltanix.sdk.CGError;

public interface DomainCheckCallback {
    void domainConnectivityCheckCallback(CGError error, String label, String domain);
}
