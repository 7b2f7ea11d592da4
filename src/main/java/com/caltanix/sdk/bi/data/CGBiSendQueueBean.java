package com.caltanix.sdk.bi.data;

import java.io.Serializable;

/**
 * One queued BI event as BiEventSender keeps it in the "BiStorageQueue" file: the app live time
 * when it was queued (the request's timestamp and signature use it), the prefixed event string and
 * the user id at that time.
 */
public class CGBiSendQueueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String timeStamp;
    public String element;
    public String uid;
}
