/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

/** Fired on the main thread at the end of each server tick. */
public class ServerTickEndEvent extends Event {
}
