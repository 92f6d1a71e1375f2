// Example host: the event bus; publish() calls, on the publishing thread, every registered listener's
// @EventListener method whose parameter type the event is an instance of.
package examplehost;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostEventPublisher implements EventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(HostEventPublisher.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        // A null event reaches no listener here, because isInstance(null) is false, whereas the
        // library's publisher rejects a null event with an exception.
        for (Object listener : listeners) {
            Set<String> called = new HashSet<>();
            for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event) && called.add(m.getName() + m.getParameterTypes()[0].getName())) {
                        try {
                            m.setAccessible(true);
                            m.invoke(listener, event);
                        } catch (InvocationTargetException e) {
                            logger.error("Listener {} failed on {}", listener.getClass().getName(), event, e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
