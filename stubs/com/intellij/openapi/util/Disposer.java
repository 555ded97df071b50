// Stand-in for the IDE host: the tree of disposables, disposed children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();

  public static synchronized void register(Disposable parent, Disposable child) {
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    parents.put(child, parent);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> own;
    synchronized (Disposer.class) {
      own = children.remove(disposable);
      Disposable parent = parents.remove(disposable);
      if (parent != null && children.containsKey(parent)) children.get(parent).remove(disposable);
    }
    if (own != null) {
      // The newest child goes first.
      for (int i = own.size() - 1; i >= 0; i--) dispose(own.get(i));
    }
    // Runs again on a second call, whereas IntelliJ's Disposer disposes each object only once.
    disposable.dispose();
  }
}
