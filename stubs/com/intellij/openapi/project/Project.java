// Stand-in for the IDE host: an open project with its base directory, message bus and light services.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class Project implements Disposable {
  private final String basePath;
  private final CoroutineScope scope;
  private final MessageBus messageBus = new MessageBus();
  private final Map<Class<?>, Object> services = new HashMap<>();

  /** The scope lives as long as the project and is handed to each service that takes one. */
  public Project(String basePath, CoroutineScope scope) {
    this.basePath = basePath;
    this.scope = scope;
  }

  public String getBasePath() {
    return basePath;
  }

  public MessageBus getMessageBus() {
    return messageBus;
  }

  /** Builds the service once, passing the project and its scope as its constructor takes them. */
  public synchronized <T> T getService(Class<T> serviceClass) {
    Object service = services.get(serviceClass);
    if (service == null) {
      service = create(serviceClass);
      services.put(serviceClass, service);
      if (service instanceof Disposable disposable) Disposer.register(this, disposable);
    }
    return serviceClass.cast(service);
  }

  private Object create(Class<?> serviceClass) {
    for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      Object[] args = new Object[types.length];
      boolean fits = true;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Project.class) args[i] = this;
        else if (types[i] == CoroutineScope.class) args[i] = scope;
        else fits = false;
      }
      if (!fits) continue;
      try {
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
      }
    }
    throw new IllegalStateException("No service constructor in " + serviceClass.getName());
  }

  /** Called by Disposer.dispose(project) after the services: cancels the project's scope. */
  @Override
  public void dispose() {
    CoroutineScopeKt.cancel(scope, null);
  }
}
