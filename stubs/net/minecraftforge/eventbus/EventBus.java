// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus).
// Listeners run by priority, then in the order added; a cancelled event reaches no further listener.
// A Consumer class that declares accept(SomeEvent) gets events of that class and its subclasses. A plain
// Consumer (method reference or lambda) carries no readable parameter type, so its type is learnt on the
// first post of each event class: the bus hands it the event, and a ClassCastException thrown by the
// consumer's own entry cast (before any listener code runs) marks that event class as not wanted.
// The answer is cached per event class; a ClassCastException from inside listener code is rethrown.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private static final Comparator<Listener> ORDER =
            Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order);

    private final AtomicLong counter = new AtomicLong();
    private volatile List<Listener> listeners = List.of();

    private static final class Listener {
        final EventPriority priority;
        final Class<?> declaredType;
        final Consumer<Event> consumer;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(EventPriority priority, Class<?> declaredType, Consumer<Event> consumer, long order) {
            this.priority = priority;
            this.declaredType = declaredType;
            this.consumer = consumer;
            this.order = order;
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(new Listener(priority, declaredParameter(listener), (Consumer<Event>) listener, counter.getAndIncrement()));
        next.sort(ORDER);
        listeners = List.copyOf(next);
    }

    /** The event type of a Consumer class that declares accept(SomeEvent); null for lambdas and method references. */
    private static Class<?> declaredParameter(Consumer<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge() && !m.isSynthetic()
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    return m.getParameterTypes()[0];
                }
            }
        }
        return null;
    }

    @Override
    public boolean post(Event event) {
        Class<?> eventClass = event.getClass();
        for (Listener listener : listeners) {
            if (event.isCanceled()) {
                continue;
            }
            if (listener.declaredType != null) {
                if (listener.declaredType.isInstance(event)) {
                    listener.consumer.accept(event);
                }
                continue;
            }
            Boolean accepts = listener.accepts.get(eventClass);
            if (accepts == Boolean.FALSE) {
                continue;
            }
            if (accepts == Boolean.TRUE) {
                listener.consumer.accept(event);
                continue;
            }
            try {
                deliverFirst(listener, event);
                listener.accepts.put(eventClass, Boolean.TRUE);
            } catch (ClassCastException e) {
                if (isEntryCast(e, eventClass)) {
                    listener.accepts.put(eventClass, Boolean.FALSE);
                } else {
                    listener.accepts.put(eventClass, Boolean.TRUE);
                    throw e;
                }
            }
        }
        return event.isCanceled();
    }

    private static void deliverFirst(Listener listener, Event event) {
        listener.consumer.accept(event);
    }

    private static boolean isEntryCast(ClassCastException e, Class<?> eventClass) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0 || e.getMessage() == null || !e.getMessage().startsWith("class " + eventClass.getName() + " ")) {
            return false;
        }
        String top = trace[0].getClassName();
        String topMethod = trace[0].getMethodName();
        boolean thrownInProxy = top.contains("$$Lambda") && topMethod.equals("accept")
                && trace.length > 1 && trace[1].getClassName().equals(EventBus.class.getName())
                && trace[1].getMethodName().equals("deliverFirst");
        boolean thrownAtCall = top.equals(EventBus.class.getName()) && topMethod.equals("deliverFirst");
        return thrownInProxy || thrownAtCall;
    }
}
