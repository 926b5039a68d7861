package app.settings;

/**
 * Holds a global boolean flag.
 */
public abstract class SettingsFlags {

  /**
   * Starts false; one shared value, so any assignment affects every reader.
   */
  public static boolean enabled = false;
}
