package eb;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games v2's AchievementsClient, with the obfuscated method names the SDK calls:
 * a = incrementImmediate, b = load, c = getAchievementsIntent, d = reveal, e = unlockImmediate,
 * f = setSteps, g = setStepsImmediate, h = revealImmediate, i = increment, j = unlock.
 * The game's achievements are the ones below (as set up in the Play Console); the local player's
 * progress is kept on the Play Games side. Every call needs a signed-in player.
 */
public class AchievementsClient {

    static final int SIGN_IN_REQUIRED = 4;
    static final int ACHIEVEMENT_UNKNOWN = 3001;
    static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    /** The game's achievements and the player's progress, by id, in the console's order. */
    static final Map<String, Entry> ACHIEVEMENTS = new LinkedHashMap<>();

    static {
        // Achievements and the player's progress are a fixed set held in memory, so progress
        // starts over in each process, whereas Play Games loads them from its servers.
        add("CgkIvN3a_first_delivery", "First Delivery", "Deliver your first parcel.", Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED, 5);
        add("CgkIvN3a_hundred_parcels", "Hundred Parcels", "Deliver 100 parcels.", Achievement.TYPE_INCREMENTAL, 100, Achievement.STATE_REVEALED, 20);
        add("CgkIvN3a_secret_route", "Secret Route", "Find the hidden shortcut.", Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN, 50);
    }

    private static void add(String id, String name, String description, int type, int totalSteps, int state, long xp) {
        ACHIEVEMENTS.put(id, new Entry(id, name, description, type, totalSteps, state, xp));
    }

    /**
     * Unlike Play Games, which requires numSteps to be greater than 0, nothing here checks it, so
     * a negative count lowers the steps.
     */
    public Task<Boolean> a(String id, int numSteps) {
        try {
            Entry entry = find(id);
            if (entry.type != Achievement.TYPE_INCREMENTAL) {
                throw new ua.a_2(ACHIEVEMENT_NOT_INCREMENTAL, "achievement is not incremental: " + id);
            }
            return Tasks.forResult(entry.setSteps(entry.currentSteps + numSteps));
        } catch (ua.a_2 e) {
            return Tasks.forException(e);
        }
    }

    /**
     * forceReload is ignored, and the data is never marked stale, whereas Play Games may answer
     * from its cache.
     */
    public Task<b_2<AchievementBuffer>> b(boolean forceReload) {
        if (!GamesSignInClient.signedIn) {
            return Tasks.forException(new ua.a_2(SIGN_IN_REQUIRED, "sign in required"));
        }
        return Tasks.forResult(new b_2<>(new AchievementBuffer(new ArrayList<Achievement>(ACHIEVEMENTS.values())), false));
    }

    public Task<Intent> c() {
        if (!GamesSignInClient.signedIn) {
            return Tasks.forException(new ua.a_2(SIGN_IN_REQUIRED, "sign in required"));
        }
        // A bare intent with this action, not one made by Play Games to open its achievements
        // screen.
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void d(String id) {
        h(id);
    }

    public Task<Void> e(String id) {
        try {
            Entry entry = find(id);
            entry.unlock();
            return Tasks.forResult(null);
        } catch (ua.a_2 e) {
            return Tasks.forException(e);
        }
    }

    public void f(String id, int numSteps) {
        g(id, numSteps);
    }

    public Task<Boolean> g(String id, int numSteps) {
        try {
            Entry entry = find(id);
            if (entry.type != Achievement.TYPE_INCREMENTAL) {
                throw new ua.a_2(ACHIEVEMENT_NOT_INCREMENTAL, "achievement is not incremental: " + id);
            }
            // steps only go up: fewer steps than the player has change nothing
            return Tasks.forResult(entry.setSteps(Math.max(entry.currentSteps, numSteps)));
        } catch (ua.a_2 e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> h(String id) {
        try {
            Entry entry = find(id);
            if (entry.state == Achievement.STATE_HIDDEN) {
                entry.state = Achievement.STATE_REVEALED;
                entry.lastUpdated = System.currentTimeMillis();
            }
            return Tasks.forResult(null);
        } catch (ua.a_2 e) {
            return Tasks.forException(e);
        }
    }

    public void i(String id, int numSteps) {
        a(id, numSteps);
    }

    public void j(String id) {
        e(id);
    }

    private static Entry find(String id) throws ua.a_2 {
        if (!GamesSignInClient.signedIn) {
            throw new ua.a_2(SIGN_IN_REQUIRED, "sign in required");
        }
        Entry entry = ACHIEVEMENTS.get(id);
        if (entry == null) {
            throw new ua.a_2(ACHIEVEMENT_UNKNOWN, "unknown achievement: " + id);
        }
        return entry;
    }

    /** One achievement of the game, with the local player's progress. */
    static final class Entry implements Achievement {
        final String id;
        final String name;
        final String description;
        final int type;
        final int totalSteps;
        final long xp;
        int state;
        int currentSteps;
        long lastUpdated = -1;

        Entry(String id, String name, String description, int type, int totalSteps, int state, long xp) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.totalSteps = totalSteps;
            this.state = state;
            this.xp = xp;
        }

        void unlock() {
            if (state != STATE_UNLOCKED) {
                state = STATE_UNLOCKED;
                if (type == TYPE_INCREMENTAL) {
                    currentSteps = totalSteps;
                }
                lastUpdated = System.currentTimeMillis();
            }
        }

        /** Sets the steps (capped at the total; reaching it unlocks); answers whether it is unlocked. */
        boolean setSteps(int steps) {
            int capped = Math.min(totalSteps, Math.max(0, steps));
            if (capped != currentSteps) {
                currentSteps = capped;
                if (state == STATE_HIDDEN) {
                    state = STATE_REVEALED;
                }
                lastUpdated = System.currentTimeMillis();
            }
            if (currentSteps >= totalSteps) {
                unlock();
            }
            return state == STATE_UNLOCKED;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentSteps() {
            if (type != TYPE_INCREMENTAL) {
                throw new IllegalStateException("not an incremental achievement");
            }
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            if (type != TYPE_INCREMENTAL) {
                throw new IllegalStateException("not an incremental achievement");
            }
            return totalSteps;
        }

        @Override
        public long getXpValue() {
            return xp;
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return lastUpdated;
        }

        @Override
        public Uri getRevealedImageUri() {
            return Uri.parse("https://lh3.googleusercontent.com/games/achievements/" + id + "/revealed.png");
        }

        @Override
        public Uri getUnlockedImageUri() {
            return Uri.parse("https://lh3.googleusercontent.com/games/achievements/" + id + "/unlocked.png");
        }

        @Override
        public Player getPlayer() {
            return new LocalPlayer();
        }
    }
}
