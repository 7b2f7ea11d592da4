/* Stand-in for Facebook Audience Network: only the members the SDK calls. */
package com.facebook.ads;

import java.util.Arrays;

/** Keeps the data-processing options (Limited Data Use) that ad requests would carry. */
public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    private AdSettings() {}

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        AdSettings.country = country;
        AdSettings.state = state;
        System.out.println("[audience-network] data processing options " + Arrays.toString(dataProcessingOptions)
                + " country " + country + " state " + state);
    }
}
