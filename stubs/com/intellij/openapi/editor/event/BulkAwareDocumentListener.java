// Stand-in for the IDE host: a document listener that checks bulk updates itself.
package com.intellij.openapi.editor.event;

public interface BulkAwareDocumentListener extends DocumentListener {
}
