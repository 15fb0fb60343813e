/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** Every registered handler method of every listener, and the dispatch of events to them. */
public final class HandlerList {

    private record Handler(Listener listener, Method method, EventHandler options, Plugin plugin) {}

    /**
     * One list for every event here; Bukkit keeps a list per event class.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Registers each public {@code @EventHandler} method taking one event. */
    public static void register(Listener listener, Plugin plugin) {
        // Only public methods in this stub; Bukkit also registers the class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            HANDLERS.add(new Handler(listener, method, options, plugin));
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin == plugin);
    }

    /** Calls the handlers for the event's class, by priority; a throwing handler is logged and skipped. */
    public static void call(Event event) {
        List<Handler> due = HANDLERS.stream()
                .filter(handler -> handler.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.options.priority()))
                .toList();
        for (Handler handler : due) {
            if (handler.options.ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException failure) {
                Logger.getLogger(handler.plugin.getPluginMeta().getName()).log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + handler.method, failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
