/* Stands in for Mojang authlib (not its code): a player's UUID and name. */
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity as the server names it. */
public record GameProfile(UUID id, String name) {
}
