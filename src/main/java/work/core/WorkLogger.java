/*
 * Provides one shared logger that writes errors to the Android log, plus a tag helper; e.g.
 * tag("Foo") gives "WM-Foo".
 */
package work.core;

import android.util.Log;

public final class WorkLogger {
  private static final WorkLogger INSTANCE = new WorkLogger();

  public static String tag(String name) {
    return "WM-" + name;
  }

  public static WorkLogger get() {
    return INSTANCE;
  }

  public void error(String tag, String message) {
    Log.e(tag, message);
  }

  public void error(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
