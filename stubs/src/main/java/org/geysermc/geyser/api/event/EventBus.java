// Stand-in for Geyser's event bus; not the real API.
package org.geysermc.geyser.api.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers = new CopyOnWriteArrayList<>();

    public <T> void subscribe(EventRegistrar owner, Class<T> eventClass, Consumer<T> handler) {
        subscribers.add(Map.entry(eventClass, event -> handler.accept(eventClass.cast(event))));
    }

    /** Calls each handler subscribed to the event's class. */
    public void fire(Object event) {
        for (Map.Entry<Class<?>, Consumer<Object>> subscriber : subscribers) {
            if (subscriber.getKey().isInstance(event)) subscriber.getValue().accept(event);
        }
    }
}
