package jsbridge;

public class BridgeConstants {
    /** The name the page's bridge object goes by (window.WebViewJavascriptBridge). */
    public static final String bridgeName = "WebViewJavascriptBridge";
}
