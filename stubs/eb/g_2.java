package eb;

import android.app.Activity;

/**
 * Stand-in for Play Games v2's entry to the achievements client as the SDK names it (obfuscated
 * eb.g_2.a(activity) = PlayGames.getAchievementsClient(activity)).
 */
public final class g_2 {

    private g_2() {
    }

    public static AchievementsClient a(Activity activity) {
        PlayGamesSdk.check();
        return new AchievementsClient();
    }
}
