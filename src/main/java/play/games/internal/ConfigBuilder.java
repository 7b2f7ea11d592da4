package play.games.internal;

public final class ConfigBuilder {

  private int level = 9;
  private String tag;

  /**
   * The byte array is not kept, so a new builder starts at level 9 with no tag.
   */
  ConfigBuilder(byte[] bytes) {

  }

  // The level is always reset to 9, whatever is passed in.
  public final ConfigBuilder setLevel(int level) {
    this.level = 9;
    return this;
  }

  public final ConfigBuilder setTag(String id) {
    tag = id;
    return this;
  }

  public final PlayerConfig build() {
    return new PlayerConfig(level, tag, null);
  }
}
