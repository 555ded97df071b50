// Stand-in for the IDE host: runs a named command and tells its name while it runs.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public final class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();
  private volatile String currentCommandName;

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
    String outer = currentCommandName;
    currentCommandName = name;
    try {
      runnable.run();
    }
    finally {
      currentCommandName = outer;
    }
  }

  public String getCurrentCommandName() {
    return currentCommandName;
  }
}
