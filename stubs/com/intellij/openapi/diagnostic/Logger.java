// Stand-in for the IDE host: a logger writing to standard error.
package com.intellij.openapi.diagnostic;

public final class Logger {
  private final String category;

  private Logger(String category) {
    this.category = category;
  }

  public static Logger getInstance(Class<?> cls) {
    return new Logger(cls.getSimpleName());
  }

  /**
   * Always prints, unlike IntelliJ's Logger, where debug output is off unless enabled.
   */
  public void debug(String message) {
    log("DEBUG", message, null);
  }

  public void warn(String message, Throwable t) {
    log("WARN", message, t);
  }

  public void error(String message) {
    log("ERROR", message, null);
  }

  public void error(Throwable t) {
    log("ERROR", String.valueOf(t), t);
  }

  private void log(String level, String message, Throwable t) {
    System.err.println(level + " [" + category + "] " + message);
    if (t != null) t.printStackTrace();
  }
}
