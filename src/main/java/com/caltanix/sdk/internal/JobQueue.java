package com.caltanix.sdk.internal;

/**
 * A queue of jobs. The account presenter holds one and runs nothing through it.
 */
public class JobQueue {
}
