package com.adjust.sdk;

import org.json.JSONObject;

/* Stand-in for the Adjust SDK (attribution service, v5 API; not rebuilt here): see Adjust.java. */
public class AdjustEventFailure {
    public String message;
    public JSONObject jsonResponse;
}
