// Stand-in for the IDE host: creates editors and tells the editor factory listeners of plugin.xml.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();
  private static final ExtensionPointName<EditorFactoryListener> LISTENERS = new ExtensionPointName<>("com.intellij.editorFactoryListener");

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Unlike IntelliJ, this factory has no releaseEditor, so listeners are never told that an editor
   * was released.
   */
  public Editor createEditor(Document document, Project project, VirtualFile file) {
    EditorImpl editor = new EditorImpl(document, project, file);
    for (EditorFactoryListener listener : LISTENERS.getExtensionList()) listener.editorCreated(new EditorFactoryEvent(editor));
    return editor;
  }
}
