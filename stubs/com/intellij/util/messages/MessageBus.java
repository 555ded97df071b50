// Stand-in for the IDE host: a synchronous message bus; a connection lives as long as its parent.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
  private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

  public Connection connect(Disposable parentDisposable) {
    Connection connection = new Connection();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  /** Calls every subscriber of the topic, in subscription order. */
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    Object publisher = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Subscription subscription : subscriptions) {
        if (subscription.topic != topic) continue;
        try {
          method.invoke(subscription.handler, args);
        }
        catch (InvocationTargetException e) {
          // The first subscriber exception is rethrown here, so later subscribers are skipped,
          // unlike the IDE's bus, which calls every subscriber before reporting the failures.
          throw e.getCause();
        }
      }
      return null;
    });
    return listenerClass.cast(publisher);
  }

  private record Subscription(Connection connection, Topic<?> topic, Object handler) {
  }

  public final class Connection implements Disposable {
    public <L> void subscribe(Topic<L> topic, L handler) {
      subscriptions.add(new Subscription(this, topic, handler));
    }

    @Override
    public void dispose() {
      subscriptions.removeIf(subscription -> subscription.connection == this);
    }
  }
}
