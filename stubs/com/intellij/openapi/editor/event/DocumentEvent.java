// Stand-in for the IDE host: one change of a document, the same object before and after it.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public final class DocumentEvent {
  private final Document document;
  private final int offset;
  private final CharSequence oldFragment;
  private final CharSequence newFragment;

  public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
    this.document = document;
    this.offset = offset;
    this.oldFragment = oldFragment;
    this.newFragment = newFragment;
  }

  public Document getDocument() {
    return document;
  }

  public int getOffset() {
    return offset;
  }

  public int getOldLength() {
    return oldFragment.length();
  }

  public CharSequence getOldFragment() {
    return oldFragment;
  }

  public CharSequence getNewFragment() {
    return newFragment;
  }
}
