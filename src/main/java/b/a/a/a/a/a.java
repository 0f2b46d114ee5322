package b.a.a.a.a;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Extends Future with a way to register a Runnable and the Executor it runs on.
 */
public interface a<V> extends Future<V> {
    void addListener(Runnable runnable, Executor executor);
}
