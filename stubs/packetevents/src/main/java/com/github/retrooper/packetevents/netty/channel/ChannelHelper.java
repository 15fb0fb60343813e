/* Stands in for PacketEvents (not its code): netty channel operations on channels passed as Object. */
package com.github.retrooper.packetevents.netty.channel;

import io.netty.channel.Channel;

/** Operations on a netty {@link Channel} typed as Object. */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    public static boolean isOpen(Object channel) {
        return ((Channel) channel).isOpen();
    }

    /** Queues the task on the channel's event loop. */
    public static void runInEventLoop(Object channel, Runnable task) {
        ((Channel) channel).eventLoop().execute(task);
    }
}
