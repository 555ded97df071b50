// Stand-in for the IDE host: told of each editor the editor factory creates.
package com.intellij.openapi.editor.event;

public interface EditorFactoryListener {
  void editorCreated(EditorFactoryEvent event);
}
