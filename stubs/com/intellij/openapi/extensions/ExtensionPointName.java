// Stand-in for the IDE host: the extensions registered for a name in the META-INF/plugin.xml files on the class path.
package com.intellij.openapi.extensions;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionPointName<T> {
  private static final Map<String, List<?>> extensions = new ConcurrentHashMap<>();
  private final String name;

  public ExtensionPointName(String name) {
    this.name = name;
  }

  /** One instance of each implementation class registered for this name, created on first use. */
  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)extensions.computeIfAbsent(name, ExtensionPointName::load);
  }

  private static List<?> load(String name) {
    List<Object> result = new ArrayList<>();
    try {
      ClassLoader loader = ExtensionPointName.class.getClassLoader();
      for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
        try (InputStream stream = url.openStream()) {
          var groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("extensions");
          for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element)groups.item(i);
            String namespace = group.getAttribute("defaultExtensionNs");
            for (Node node = group.getFirstChild(); node != null; node = node.getNextSibling()) {
              // A match needs defaultExtensionNs plus the tag name; IntelliJ's order attribute and
              // xi:include are not handled, so extensions keep class-path and file order.
              if (node instanceof Element extension && name.equals(namespace + "." + extension.getTagName())) {
                result.add(loader.loadClass(extension.getAttribute("implementation")).getDeclaredConstructor().newInstance());
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot load extensions of " + name, e);
    }
    return List.copyOf(result);
  }
}
