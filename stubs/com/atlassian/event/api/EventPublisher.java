package com.atlassian.event.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for atlassian-event's EventPublisher: hands each event to the
 * {@link EventListener} methods of the registered listeners that take its type.
 */
public class EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Publish an event
     * @param event Event
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception ex) {
                        // A failing listener stops publish here, whereas atlassian-event logs such
                        // failures and carries on.
                        throw new IllegalStateException("Listener failed", ex);
                    }
                }
            }
        }
    }
}
