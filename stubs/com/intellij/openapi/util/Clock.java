// Stand-in for the IDE host: the wall clock.
package com.intellij.openapi.util;

public final class Clock {
  public static long getTime() {
    return System.currentTimeMillis();
  }
}
