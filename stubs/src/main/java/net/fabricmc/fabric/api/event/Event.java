// Stand-in for Fabric API: a plain working replacement of the members the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners in registration order; invoker() calls them all in that order. */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combiner builds the invoker from the live listener list. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
