/* Stands in for PacketEvents (not its code): listener registration and event dispatch. */
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Registered listeners, called in priority order (LOWEST first, MONITOR last; ties in registration order). */
public final class EventManager {

    private static final Logger LOG = Logger.getLogger("packetevents");
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public synchronized void registerListeners(PacketListenerCommon... added) {
        listeners.addAll(List.of(added));
        // The sort is stable, so listeners of one priority keep their registration order.
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority));
    }

    public synchronized void unregisterListeners(PacketListenerCommon... removed) {
        listeners.removeAll(List.of(removed));
    }

    public void callPacketSend(PacketSendEvent event) {
        call(listener -> listener.onPacketSend(event));
    }

    public void callUserConnect(UserConnectEvent event) {
        call(listener -> listener.onUserConnect(event));
    }

    public void callUserDisconnect(UserDisconnectEvent event) {
        call(listener -> listener.onUserDisconnect(event));
    }

    private void call(Consumer<PacketListenerCommon> handler) {
        for (PacketListenerCommon listener : listeners) {
            try {
                handler.accept(listener);
            } catch (RuntimeException failure) {
                // One failing listener must not keep the others from seeing the event.
                LOG.log(Level.SEVERE, "a packet listener failed", failure);
            }
        }
    }
}
