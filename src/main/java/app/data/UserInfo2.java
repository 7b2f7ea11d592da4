/*
 * Holds a player's profile as public fields; only the paid-user flag is boolean.
 */
package app.data;

public class UserInfo2 {
    public String userName;
    public String roleId;
    public String level;
    public String vipLevel;
    public String serverId;
    public String language;

    public boolean isPaidUser;
}
