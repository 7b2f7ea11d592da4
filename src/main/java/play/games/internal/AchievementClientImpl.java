/*
 * Implements the achievements API by wrapping each request in a call object and handing it to the
 * shared ClientCaller. The async methods return the caller's Task. Their void twins build the same
 * call objects and discard that Task. isUnlockedAsync and checkUnlocked both use
 * AchievementCheckCall, and the increment, set and delete pairs likewise share one call class
 * each, so a change to a call class affects both variants.
 */
package play.games.internal;

import android.content.Intent;

import com.google.android.gms.games.achievement.a_2;
import com.google.android.gms.tasks.Task;

import games.AchievementsApi;
import games.AchievementsResult;

public final class AchievementClientImpl implements AchievementsApi {
  private final ClientCaller delegate;

  public AchievementClientImpl(ClientCaller caller) {
    delegate = caller;
  }

  @Override
  public final Task<Boolean> isUnlockedAsync(String id, int value) {
    AchievementCheckCall call = new AchievementCheckCall(id, value);
    return delegate.execute(call);
  }

  @Override
  public final Task<AchievementsResult<a_2>> loadAchievementsAsync(boolean force) {
    LoadAchievementsCall call = new LoadAchievementsCall(force);
    return delegate.execute(call);
  }

  @Override
  public final Task<Intent> getAchievementsIntentAsync() {
    // The intent request reuses the shared GetIntentCall instance rather than building a new call
    // object.
    return delegate.execute(GetIntentCall.INSTANCE);
  }

  @Override
  public final void setAchievement(String id) {
    AchievementSetCall achievementSetCall = new AchievementSetCall(id);
    // The returned task is not kept, so this method gives the caller no way to see completion or
    // failure; the other void methods behave the same way.
    delegate.execute(achievementSetCall);
  }

  @Override
  public final Task<Void> deleteAchievementAsync(String id) {
    AchievementDeleteCall deleteCall = new AchievementDeleteCall(id);
    return delegate.execute(deleteCall);
  }

  @Override
  public final void incrementAchievement(String id, int value) {
    AchievementIncrementCall call = new AchievementIncrementCall(id, value);
    delegate.execute(call);
  }

  @Override
  public final Task<Boolean> incrementAchievementAsync(String id, int value) {
    AchievementIncrementCall incrementCall = new AchievementIncrementCall(id, value);
    return delegate.execute(incrementCall);
  }

  @Override
  public final Task<Void> setAchievementAsync(String id) {
    AchievementSetCall call = new AchievementSetCall(id);
    return delegate.execute(call);
  }

  @Override
  public final void checkUnlocked(String id, int value) {
    AchievementCheckCall call = new AchievementCheckCall(id, value);
    delegate.execute(call);
  }

  @Override
  public final void deleteAchievement(String id) {
    AchievementDeleteCall deleteCall = new AchievementDeleteCall(id);
    delegate.execute(deleteCall);
  }
}
