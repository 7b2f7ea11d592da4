package com.helpshift.support.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.Helpshift;
import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.support.util.AppSessionConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Helpshift SDK's screen (see Helpshift): a plain page that shows the FAQs
 * (support_mode 2) or the user's conversation (support_mode 1, which the server then counts as
 * read), as the service's server answers them, with the custom issue fields ("cifs") sent along.
 */
public class ParentActivity extends Activity {

    public static final int SUPPORT_MODE_CONVERSATION = 1;
    public static final int SUPPORT_MODE_FAQ = 2;

    private TextView body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String theme = getIntent().getStringExtra("theme");
        int themeId = theme == null ? 0 : getResources().getIdentifier(theme, "style", getPackageName());
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        boolean conversation = getIntent().getIntExtra("support_mode", SUPPORT_MODE_FAQ) == SUPPORT_MODE_CONVERSATION;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setTextSize(22);
        title.setTextColor(conversation ? Color.rgb(0x1b, 0x5e, 0x20) : Color.rgb(0x0d, 0x47, 0xa1));
        title.setText(conversation ? "Helpshift: Conversation" : "Helpshift: FAQs");
        body = new TextView(this);
        body.setTextSize(16);
        body.setTextColor(Color.BLACK);
        body.setText("Loading…");
        page.addView(title);
        page.addView(body);
        setContentView(page);
        IMAppSessionStorage.getInstance().put("current_open_screen",
                conversation ? AppSessionConstants.Screen.CONVERSATION : AppSessionConstants.Screen.FAQ);
        String fields = getIntent().getStringExtra("cifs");
        new Thread(() -> {
            String text;
            try {
                text = conversation ? conversationText(fields) : faqText();
            } catch (Exception e) {
                text = "Cannot reach Helpshift: " + e;
            }
            String shown = text;
            runOnUiThread(() -> body.setText(shown));
        }).start();
    }

    /**
     * The conversation shows as read-only lines of text with no field to reply in, unlike the
     * Helpshift SDK's conversation screen, where the user writes and sends messages.
     */
    private static String conversationText(String fields) throws Exception {
        JSONObject answer = new JSONObject(Helpshift.call("/conversation", fields == null ? "{}" : fields));
        StringBuilder text = new StringBuilder();
        JSONArray messages = answer.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            text.append(message.getString("from")).append(": ").append(message.getString("text")).append('\n');
        }
        if (fields != null) {
            text.append("\nIssue fields: ").append(fields);
        }
        return text.toString();
    }

    private static String faqText() throws Exception {
        JSONArray faqs = new JSONObject(Helpshift.call("/faqs", null)).getJSONArray("faqs");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < faqs.length(); i++) {
            text.append("• ").append(faqs.getString(i)).append('\n');
        }
        return text.toString();
    }

    @Override
    protected void onDestroy() {
        IMAppSessionStorage.getInstance().put("current_open_screen", null);
        super.onDestroy();
    }
}
