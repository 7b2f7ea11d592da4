/*
 * Fills the game-role record for the web page from the user the SDK currently holds, plus the
 * game's language code. With no current user every role field keeps its default and only the
 * language is set; level texts that are not whole numbers become 0.
 */
package webinfo;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.social.daldazo.model.DALDAZOGameInfo;
import com.caltanix.sdk.utils.LanguageResourceUtils;

/**
 * The game role the Daldazo page asks for (getGameInfo), from the user the game reported.
 */
public final class GameInfoProvider {

    private GameInfoProvider() {
    }

    public static DALDAZOGameInfo get() {
        DALDAZOGameInfo info = new DALDAZOGameInfo();
        UserInfo user = ContextConstantUtils.getCurrentUser();
        if (user != null) {
            info.roleId = user.getGameUserId();
            info.userName = user.getGameUserName();
            info.serverId = user.getGameServerId();
            info.level = toInt(user.getLevel());
            info.vipLevel = toInt(user.getVipLevel());
            // The paid flag goes out as the number 1 or 0, not a boolean.
            info.isPaidUser = user.isPaidUser() ? 1 : 0;
        }
        info.language = LanguageResourceUtils.getGameLanguageCode();
        return info;
    }

    /**
     * Parses a decimal level string: "12" gives 12, while null, "" or "12a" make parseInt throw
     * and give 0 instead.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
