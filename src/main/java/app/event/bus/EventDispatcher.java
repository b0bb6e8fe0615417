package app.event.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide event bus. Subscribers register for an event class; post delivers the event at
 * once, on the posting thread, to every subscriber of exactly that class.
 */
public class EventDispatcher {

    public interface Subscriber<T> {
        void onEvent(T event);
    }

    private static final EventDispatcher sInstance = new EventDispatcher();

    private final Map<Class<?>, List<Subscriber<?>>> mSubscribers = new HashMap<>();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return sInstance;
    }

    public synchronized <T> void register(Class<T> eventClass, Subscriber<T> subscriber) {
        List<Subscriber<?>> list = mSubscribers.get(eventClass);
        if (list == null) {
            list = new ArrayList<>();
            mSubscribers.put(eventClass, list);
        }
        list.add(subscriber);
    }

    public synchronized void unregister(Subscriber<?> subscriber) {
        for (List<Subscriber<?>> list : mSubscribers.values()) {
            list.remove(subscriber);
        }
    }

    @SuppressWarnings("unchecked")
    public void post(Object event) {
        List<Subscriber<?>> list;
        synchronized (this) {
            List<Subscriber<?>> registered = mSubscribers.get(event.getClass());
            if (registered == null) {
                return;
            }
            // A copy, so a subscriber may unregister while the event is delivered.
            list = new ArrayList<>(registered);
        }
        for (Subscriber<?> subscriber : list) {
            ((Subscriber<Object>) subscriber).onEvent(event);
        }
    }
}
