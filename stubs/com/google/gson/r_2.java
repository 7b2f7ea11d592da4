package com.google.gson;

/**
 * Stands in for an obfuscated Gson name the payment files catch around JsonParser.parseString:
 * a Gson parse failure.
 */
public class r_2 extends JsonParseException {
    public r_2(String msg) {
        super(msg);
    }
}
