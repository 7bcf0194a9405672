package standin.host.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.event.api.EventListener;

/**
 * Stand-in host (not Jira or Confluence): registered listeners whose public @EventListener methods
 * receive each published event whose type matches their one parameter.
 */
public abstract class Listeners {
    private static final Logger log = LoggerFactory.getLogger(Listeners.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        // A listener with no @EventListener method is still added here and never called, whereas
        // atlassian-event's publisher rejects it with an IllegalArgumentException.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener " + method + " failed on " + event.getClass().getSimpleName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener " + method + " not callable", e);
                    }
                }
            }
        }
    }
}
