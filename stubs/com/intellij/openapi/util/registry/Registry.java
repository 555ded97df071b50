// Stand-in for the IDE host: registry flags, read from the JVM system property of the same key.
package com.intellij.openapi.util.registry;

public final class Registry {
  public static boolean is(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int intValue(String key, int defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
