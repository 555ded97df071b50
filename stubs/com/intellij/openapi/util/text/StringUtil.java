// Stand-in for the IDE host: string helpers.
package com.intellij.openapi.util.text;

public final class StringUtil {
  public static String formatFileSize(long size) {
    if (size < 1024) return size + " B";
    if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
    return String.format("%.1f MB", size / (1024.0 * 1024));
  }
}
