// Stand-in for the IDE host: a document's text, edited through calls that tell its listeners before and after.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Document {
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
  private String text;

  public Document(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public CharSequence getImmutableCharSequence() {
    return text;
  }

  /** Bulk updates are not made by this host. */
  public boolean isInBulkUpdate() {
    return false;
  }

  /** The listener is removed when its parent is disposed. */
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  public void insertString(int offset, CharSequence s) {
    replaceString(offset, offset, s);
  }

  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    DocumentEvent event = new DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString());
    for (DocumentListener listener : listeners) listener.beforeDocumentChange(event);
    text = text.substring(0, startOffset) + s + text.substring(endOffset);
    for (DocumentListener listener : listeners) listener.documentChanged(event);
  }

  public int getLineCount() {
    return (int)text.chars().filter(c -> c == '\n').count() + 1;
  }

  public int getLineNumber(int offset) {
    return (int)text.substring(0, offset).chars().filter(c -> c == '\n').count();
  }

  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) offset = text.indexOf('\n', offset) + 1;
    return offset;
  }

  /** The offset of the line's end, before its line break. */
  public int getLineEndOffset(int line) {
    int end = text.indexOf('\n', getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }
}
