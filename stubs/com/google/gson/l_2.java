package com.google.gson;

/**
 * Stands in for an obfuscated Gson name the payment files use: the JSON object a payment helper
 * builds for BI (createBaseDateToBiPayment). It holds that object.
 */
public class l_2 {
    public final JsonObject object;

    public l_2(JsonObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
