// Stand-in for the web-view vendor core's weak set: only the members the web-view bridge calls.
package da;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/** A set that holds its elements weakly; iterates over those still alive. */
public class x_2<T> implements Iterable<T> {
    private final Set<T> items = Collections.newSetFromMap(new WeakHashMap<>());

    public synchronized boolean add(T item) {
        return items.add(item);
    }

    public synchronized boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }
}
